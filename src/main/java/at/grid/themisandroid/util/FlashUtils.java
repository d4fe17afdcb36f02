/*
 * Maps each camera flash mode to its icon and to a Fotoapparat flash selector. The modes form a
 * cycle, TORCH, ON, AUTO, OFF and back to TORCH, so a toggle can step through them with getNext.
 */
package at.grid.themisandroid.util;

import android.support.annotation.DrawableRes;

import at.grid.themisandroid.R;

import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;

import kotlin.jvm.functions.Function1;

public class FlashUtils {

    public enum Flash {
        ON(R.drawable.ic_flash, FlashSelectorsKt.on()),
        AUTO(R.drawable.ic_flash_auto, FlashSelectorsKt.autoFlash()),
        OFF(R.drawable.ic_flash_off, FlashSelectorsKt.off()),
        TORCH(R.drawable.ic_flashlight, FlashSelectorsKt.torch());

        /**
         * Fotoapparat selector that picks this mode from the flash modes the camera offers.
         */
        private Function1<Iterable<? extends io.fotoapparat.parameter.Flash>,io.fotoapparat.parameter.Flash> func;
        @DrawableRes
        private int res;

        Flash(@DrawableRes int res, Function1<Iterable<? extends io.fotoapparat.parameter.Flash>,io.fotoapparat.parameter.Flash> func) {
            this.res = res;
            this.func = func;
        }

        @DrawableRes
        public int getIconRes() {
            return res;
        }

        public Function1<Iterable<? extends io.fotoapparat.parameter.Flash>,io.fotoapparat.parameter.Flash> getFunction() {
            return func;
        }

        /**
         * Tries this mode first, then the other three in cycle order, so the camera falls back to
         * one it supports. For example, AUTO tries AUTO, then OFF, TORCH and ON.
         */
        public Function1<Iterable<? extends io.fotoapparat.parameter.Flash>,io.fotoapparat.parameter.Flash> getFirstAvailable() {
            return SelectorsKt.firstAvailable(getFunction(), getNext().getFunction(), getNext().getNext().getFunction(), getNext().getNext().getNext().getFunction());
        }

        public Flash getNext() {
            switch (this) {
                case TORCH: return ON;
                case ON: return AUTO;
                case AUTO: return OFF;
                case OFF: return TORCH;
                default: return OFF;
            }
        }
    }
}
