/*
 * Wraps the platform RenderScript Gaussian blur behind the BlurImpl contract. prepare builds a
 * RenderScript context, a blur script and an input/output allocation pair sized from one buffer
 * bitmap; blur pushes a bitmap through that pair; release tears everything down. All three share
 * the four fields and are synchronized on the instance, so a blur cannot interleave with a prepare
 * or release. Until prepare succeeds, or after a RenderScript failure in blur, blur paints the
 * output dark gray. Outside debuggable builds every failure ends in release, which leaves the
 * fields null.
 */
package com.chat.base.views.blurview.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class AndroidStockBlurImpl implements BlurImpl {
    /**
     * Built from the buffer bitmap, so each bitmap later given to blur must match that bitmap's
     * size and config.
     */
    private Allocation mBlurInput;
    private Allocation mBlurOutput;
    private ScriptIntrinsicBlur mBlurScript;
    private RenderScript mRenderScript;

    @Override
    public synchronized boolean prepare(Context context, Bitmap buffer, float radius) {
        // 先释放，确保 mRenderScript 为 null 后重新创建。
        release();

        try {
            if (mRenderScript == null) {
                try {
                    mRenderScript = RenderScript.create(context);
                    // U8_4 is four unsigned 8-bit channels per pixel, the layout of ARGB_8888
                    // bitmaps.
                    mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
                } catch (RSRuntimeException e) {
                    // Debuggable builds surface the failure to the outer catch; other builds free
                    // whatever was created and return false so the caller can fall back.
                    if (isDebug(context)) {
                        throw e;
                    } else {
                        release();
                        return false;
                    }
                }
            }
            // A radius outside (0, 25] throws RSIllegalArgumentException, a subclass of
            // RSRuntimeException. It lands in the outer catch with mBlurScript set, so prepare
            // releases and returns false.
            mBlurScript.setRadius(radius);

            mBlurInput = Allocation.createFromBitmap(mRenderScript, buffer, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Reusing the input's type gives the output the buffer's dimensions and element.
            mBlurOutput = Allocation.createTyped(mRenderScript, mBlurInput.getType());
            return true;
        } catch (RSRuntimeException e) {
            // A creation failure only reaches here when debuggable builds rethrow it.
            if (mBlurScript == null) {
                throw e;
            }
            release();
            return false;
        }
    }

    @Override
    public synchronized void release() {
        // The fields are cleared before any destroy runs, so no field is left pointing at a
        // destroyed object. Each destroy swallows its own exception so the remaining ones still
        // run.
        final Allocation input = mBlurInput;
        final Allocation output = mBlurOutput;
        final ScriptIntrinsicBlur script = mBlurScript;
        final RenderScript context = mRenderScript;

        mBlurInput = null;
        mBlurOutput = null;
        mBlurScript = null;
        mRenderScript = null;

        if (input != null) {
            try {
                input.destroy();
            } catch (RSRuntimeException ignored) {
            }
        }

        if (output != null) {
            try {
                output.destroy();
            } catch (RSRuntimeException ignored) {
            }
        }

        if (script != null) {
            try {
                script.destroy();
            } catch (RSRuntimeException ignored) {
            }
        }

        if (context != null) {
            try {
                context.destroy();
            } catch (RSRuntimeException ignored) {
            }
        }
    }

    @Override
    public synchronized void blur(Bitmap input, Bitmap output) {
        try {
            // Any null field means prepare has not succeeded, or a later failure released
            // everything.
            if (mBlurInput == null || mBlurOutput == null || mBlurScript == null || mRenderScript == null) {
                // 未准备好时以深灰色填充
                output.eraseColor(Color.DKGRAY);
                return;
            }
            mBlurInput.copyFrom(input);
            mBlurScript.setInput(mBlurInput);
            mBlurScript.forEach(mBlurOutput);
            mBlurOutput.copyTo(output);
        } catch (RSRuntimeException e) {
            // After this release, every later call takes the gray branch until prepare succeeds
            // again.
            release();
            output.eraseColor(Color.DKGRAY);
        }
    }

    static Boolean DEBUG;

    static boolean isDebug(Context ctx) {
        // Worked out from the first non-null context and then cached in the static field for later
        // calls.
        if (DEBUG == null && ctx != null) {
            DEBUG = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return DEBUG.equals(Boolean.TRUE);
    }
}
