/*
 * Lets the user pick the map appearance, light, dark or following the system, from three image
 * buttons. Each click stores the choice through SharedPreferencesHelper and calls
 * updateMapButtons, which reads the stored value back and tints the matching button green and the
 * others gray, so the highlight mirrors what is saved. In dark mode the header background and
 * button images switch to their dark-theme variants before the first highlight pass. Leaving by
 * Back or the toolbar Up arrow returns RESULT_OK to the caller.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import de.welsatra.leitstellenspiel.v2.FilterOptionsActivity.MapAppearance
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity

class MapSettingsActivity : LocalizableActivity()
{
    /**
     * Header container; only recolored in dark mode.
     */
    private var holder: ConstraintLayout? = null
    private var mapStyleHeaderTitle: TextView? = null
    private var headerTitle: TextView? = null
    /**
     * Null until onCreate looks them up; all access is null-safe, so a missing view just skips its
     * tint or listener.
     */
    private var lightMode: ImageButton? = null
    private var darkMode: ImageButton? = null
    private var systemMode: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_filter)
        setContentView(R.layout.activity_map_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            // toolbar setup
            it.setDisplayHomeAsUpEnabled(true)
        }

        holder = findViewById(R.id.header)

        mapStyleHeaderTitle = findViewById(R.id.mapStyleHeader)
        mapStyleHeaderTitle?.setText(R.string.Map_MapFilters_MapStyle_Title)

        headerTitle = findViewById(R.id.header_title)
        headerTitle?.setText(R.string.Map_MapFilters_Appearance_Title)

        // dark mode compatibility
        if (Utils.isDarkModeOn())
        {
            holder?.setBackgroundColor(Color.DKGRAY)
        }

        lightMode = findViewById(R.id.buttonLight)
        darkMode = findViewById(R.id.buttonDark)
        systemMode = findViewById(R.id.buttonSystem)

        // Swaps in the _light image variants for dark mode; otherwise the images from the layout
        // stay.
        if (Utils.isDarkModeOn())
        {
            lightMode?.setImageResource(R.drawable.button_lightmode_light)
            darkMode?.setImageResource(R.drawable.button_darkmode_light)
            systemMode?.setImageResource(R.drawable.button_systemmode_light)
        }

        // set the selected styles after looks and feel are done
        updateMapButtons()

        // Store first, then refresh, because updateMapButtons reads the preference rather than the
        // clicked button.
        lightMode?.setOnClickListener {
            SharedPreferencesHelper.setMapAppearance(this, MapAppearance.LIGHT.intValue)
            updateMapButtons()
        }

        darkMode?.setOnClickListener {
            SharedPreferencesHelper.setMapAppearance(this, MapAppearance.DARK.intValue)
            updateMapButtons()
        }

        systemMode?.setOnClickListener {
            SharedPreferencesHelper.setMapAppearance(this, MapAppearance.SYSTEM.intValue)
            updateMapButtons()
        }
    }

    /**
     * Resets all three backgrounds to gray before tinting one green; without the reset a
     * previously selected button would stay green. A stored value matching none of the three
     * leaves all of them gray.
     */
    private fun updateMapButtons()
    {
        val currentSetting = SharedPreferencesHelper.getMapAppearance(this)

        lightMode?.background?.setColorFilter(
            resources.getColor(R.color.poiColorGray), PorterDuff.Mode.SRC_ATOP)
        darkMode?.background?.setColorFilter(
            resources.getColor(R.color.poiColorGray), PorterDuff.Mode.SRC_ATOP)
        systemMode?.background?.setColorFilter(
            resources.getColor(R.color.poiColorGray), PorterDuff.Mode.SRC_ATOP)

        if (currentSetting == MapAppearance.LIGHT.intValue)
        {
            lightMode?.background?.setColorFilter(
                resources.getColor(R.color.poiColorGreen), PorterDuff.Mode.SRC_ATOP)
        }
        else if (currentSetting == MapAppearance.DARK.intValue)
        {
            darkMode?.background?.setColorFilter(
                resources.getColor(R.color.poiColorGreen), PorterDuff.Mode.SRC_ATOP)
        }
        else if (currentSetting == MapAppearance.SYSTEM.intValue)
        {
            systemMode?.background?.setColorFilter(
                resources.getColor(R.color.poiColorGreen), PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * The result intent carries no extras; the chosen appearance is passed only through the stored
     * preference.
     */
    override fun onBackPressed() {
        // Prepare data intent
        val data = Intent()
        // Activity finished ok, return the data
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // handle arrow click here
        if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed so it sets the same RESULT_OK as the Back key.
            onBackPressed() // close this activity and return to previous activity (if there is any)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Drops the click lambdas, which capture this activity.
        lightMode?.setOnClickListener(null)
        darkMode?.setOnClickListener(null)
        systemMode?.setOnClickListener(null)
    }
}
