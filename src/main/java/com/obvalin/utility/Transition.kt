/*
 * Wraps activity launches and exits so that each is paired with a slide animation.
 * overridePendingTransition is called after startActivity or finish, so the animation applies to
 * that switch. transit replaces the current activity, startActivity and transitForResult keep it
 * on the back stack, and exit only finishes it. The String and Bundle overloads of transit both
 * feed the four-argument version.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obvalin.R

object Transition {

    /**
     * This method will perform activity transition
     *
     * @param fromContext
     * @param toClass
     */
    @JvmOverloads
    fun transit(fromContext: Activity, toClass: Class<*>, isBack: Boolean = false,
                extras: Bundle? = null) {

        val intent = Intent(fromContext, toClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
        fromContext.startActivity(intent)
        // Finishing right after launching removes the caller from the back stack, so pressing back
        // skips it.
        fromContext.finish()
        val inAnim: Int
        val outAnim: Int
        // isBack swaps the slide direction, e.g. true gives left_in with right_out instead of
        // right_in with left_out.
        if (isBack) {
            inAnim = R.anim.left_in
            outAnim = R.anim.right_out
        } else {
            inAnim = R.anim.right_in
            outAnim = R.anim.left_out
        }
        fromContext.overridePendingTransition(inAnim, outAnim)
    }

    /**
     * This method will perform activity transition
     *
     * @param fromContext
     * @param toClass
     * *
     * @param extra
     */
    fun transit(fromContext: Activity, toClass: Class<*>, extra: String) {
        val extras = Bundle()
        // The given string becomes a boolean extra set to true, which the target can test as a
        // flag.
        extras.putBoolean(extra, true)
        transit(fromContext, toClass, false, extras)
    }

    /**
     * This method will perform activity transition
     *
     * @param fromContext
     * @param toClass
     * @param extras
     */
    @JvmStatic
    fun transit(fromContext: Activity, toClass: Class<*>, extras: Bundle?) {
        transit(fromContext, toClass, false, extras)
    }

    /**
     * This method will perform activity transition for result
     *
     * @param fromContext
     * @param toClass
     * @param requestCode
     */
    @JvmOverloads
    fun transitForResult(fromContext: Activity, toClass: Class<*>, requestCode: Int,
                         extras: Bundle?, animateSlow: Boolean = true) {
        val intent = Intent(fromContext, toClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
        // The caller is not finished here, because it must stay alive to receive the result for
        // requestCode.
        fromContext.startActivityForResult(intent, requestCode)
        if (animateSlow)
            fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        else
            fromContext.overridePendingTransition(R.anim.right_in_fast, R.anim.left_out_fast)
    }

    fun exit(fromContext: Activity) {
        fromContext.finish()
        fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * In right-to-left layouts the animations are mirrored, so a back exit uses right_in there and
     * left_in otherwise.
     */
    fun exit(fromContext: Activity, isBack: Boolean) {
        fromContext.finish()
        if (isBack) {
            if (ViewUtils.isRTL(fromContext)) {
                fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            } else {
                fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
            }
        } else {
            if (ViewUtils.isRTL(fromContext)) {
                fromContext.overridePendingTransition(R.anim.left_in, R.anim.right_out)
            } else {
                fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
    }


    /** Start Activity
     * @param fromContext
     * @param toClass
     * *
     * @param bundle
     */
    @JvmOverloads
    fun startActivity(fromContext: Activity, toClass: Class<*>, bundle: Bundle? = null) {

        // Unlike transit, this keeps the caller, and it always uses the forward animation.
        val intent = Intent(fromContext, toClass)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        fromContext.startActivity(intent)
        fromContext.overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }
}
