/*
 * Holds an enable flag and per-function sound choices, and turns their codes into text from
 * caller-supplied arrays.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class AlertorSoundModel implements Serializable {

    public int enable;
    public SoundModel[] sounds;

    public static class SoundModel implements Serializable {
        public int func;
        public int sound;

        @JSONField(serialize = false)
        public String getFuncText(String[] funcs) {
            // func is 1-based: with three names, func 3 reads funcs[2] and func 4 gets the
            // fallback.
            if (func > funcs.length) {
                return "其他";
            } else {
                return funcs[func - 1];
            }
        }

        @JSONField(serialize = false)
        public String getSoundText(String[] sounds) {
            // sound is 0-based, unlike func: with three names, sound 3 already gets the fallback.
            if (sound >= sounds.length) {
                return "未知";
            } else {
                return sounds[sound];
            }
        }
    }

    @JSONField(serialize = false)
    public SoundModel getSoundModel(int func){
        if(sounds != null){
            for(SoundModel s : sounds){
                if(s.func == func){
                    return s;
                }
            }
        }
        return null;
    }

    public boolean enable(){
        return enable == 1;
    }
}
