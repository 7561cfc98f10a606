/*
 * Lists countries from a bundled JSON asset. When a row is tapped, it stores that country's dial
 * code in the shared field LoginNumber.code and closes, which passes the choice back to the
 * calling screen.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.Valralio.valralio.R
import java.io.IOException
import org.json.JSONArray

class SelectCountry : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_country)
        findViewById<Button>(R.id.Back_Button).setOnClickListener { finish() }
        MainActivity().buttonEffect(findViewById(R.id.Back_Button))

        // These are parallel lists: index i in both refers to the same country, so a tapped row's
        // position indexes dialCodes directly.
        val countryNames = ArrayList<String>()
        val dialCodes = ArrayList<String>()

        try
        {
            val countries = JSONArray(resources.assets.open("CountryCode.json").bufferedReader().use { it.readText() })
            for (i in 0 until countries.length()) with (countries.getJSONObject(i))
            {
                // The label joins name and code. For example, an entry with name "A" and dial_code
                // "+1" is shown as "A, +1".
                countryNames.add("${getString("name")}, ${getString("dial_code")}")
                dialCodes.add(getString("dial_code"))
            }

            findViewById<ListView>(R.id.Select_Country_List).apply {
                this.adapter = RowsForCodesAdapter(context = this@SelectCountry, countryNames)
                // The code is stored before finish(), so it is already set when the previous
                // screen resumes.
                setOnItemClickListener { _: AdapterView<*>, _, position, _ -> LoginNumber.code = dialCodes[position] ; finish() }
            }
        }
        catch (e : IOException) {return}
    }
}
