/*
 * Keeps one tab fragment at a time in fragmentContainer, switching it from the bottom navigation
 * bar.
 */
package com.example.pjumaping

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.pjumaping.databinding.ActivityMainBinding
import com.example.pjumaping.ui.BerandaFragment
import com.example.pjumaping.ui.MenuFragment
import com.example.pjumaping.ui.PenggunaFragment

// Opened with REFRESH_DATA after a save: CLEAR_TOP recreates it, and the fragments reload in onResume.
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each selection builds a new fragment, so the tab loads its data afresh. Any id other
        // than nav_peta and nav_pengguna falls back to Beranda. Returning true lets the bar mark
        // the item selected.
        binding.bottomNavigation.setOnNavigationItemSelectedListener { item ->
            tampilkan(
                when (item.itemId) {
                    R.id.nav_peta -> MenuFragment()
                    R.id.nav_pengguna -> PenggunaFragment()
                    else -> BerandaFragment()
                }
            )
            true
        }
        // After recreation, the fragment manager restores the fragment that was shown, so only a
        // fresh start places Beranda.
        if (savedInstanceState == null) {
            tampilkan(BerandaFragment())
        }
    }

    private fun tampilkan(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }
}
