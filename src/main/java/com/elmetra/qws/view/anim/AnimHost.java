package com.elmetra.qws.view.anim;

/**
 * A view whose clicks go through an AnimDelegate. The delegate plays the press animation and then
 * reaches the view's own click handling through one of these methods; a host overrides the one
 * that fits it.
 */
public interface AnimHost {

    /** The platform click of a layout host. */
    default boolean performClickDefault() {
        return false;
    }

    /** The platform click of a card host. */
    default boolean performSuperClick() {
        return false;
    }
}
