/*
 * Carries a single prompt string for a page.
 */
package com.elmetra.qws.model;

public class PagePromptModel {

    public String prompt;
}
