/*
 * Holds one prompt with its id, type code, description and URL.
 */
package com.elmetra.qws.model;

public class InsurancePrompt {
    public Prompt prompt;

    public static class Prompt {
        public int prompt_id;
        public int type;
        public String desc;
        public String url;
    }

}
