/*
 * Splash screen whose logo and overlay backgrounds come from the current festival theme, and whose
 * tagline is shown only when the build is not white-label. The companion holds the instance only
 * through a weak reference, so the cached fragment is reused while something else still holds it,
 * and a new one is made once it has been collected.
 */
package com.obvalin.fragment.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

import com.obvalin.R
import com.obvalin.appdata.Config
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseFragmentX

class SplashFragment : BaseFragmentX() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
      val parentView = inflater.inflate(R.layout.fragment_splash, container, false)
      // These lookups are outside the try, so a missing logo or overlay view throws out of
      // onCreateView.
      val imgSplashLogo: ImageView = parentView.findViewById<ImageView>(R.id.imgSplashLogo)!!
      val festivalTheme = Constants.FestivalTheme.getTheme()
      imgSplashLogo.setBackgroundResource(festivalTheme.splash_logo)
      parentView.findViewById<ImageView>(R.id.imgOverlay)!!.setBackgroundResource(festivalTheme.overlay)

      try {
        val tvSplashText = parentView.findViewById<TextView>(R.id.tvSplashText)!!
        tvSplashText.text = Restring.getString(tvSplashText.context, R.string.empowering_fieldforce)
        // The tagline is only ever made visible here, so in white-label builds its visibility is
        // whatever the layout sets.
        if (!Config.isWhiteLabel) {
          tvSplashText.visibility = View.VISIBLE
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }

      return parentView
    }


  companion object {

    private var splashFragment: WeakReference<SplashFragment>? = null

    fun getInstance(): Fragment {
      // get() returns null once the fragment has been collected, which leads to a new instance
      // being created.
      var fragment = splashFragment?.get()
      if (fragment == null) {
          fragment = SplashFragment()
          splashFragment = WeakReference(fragment)
      }
      return fragment
    }

    fun setInstance(instance: Fragment) {
        // The cast throws if any other fragment type is passed.
        splashFragment = WeakReference(instance as SplashFragment)
    }
  }
}
