/*
 * Shows a swipeable tour of six example images with a dot indicator and chooses its exit control
 * from the Next flag. When Next is true, a Skip button replaces Back. Skip leads onward to
 * matching or to the premium screen.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.Valralio.valralio.R

import me.relex.circleindicator.CircleIndicator3

class Help: AppCompatActivity() {

    companion object{
        /**
         * Read only in onCreate, so it must be set before the activity starts; nothing here resets
         * it.
         */
        var Next = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help)

        // The tour shows the pages in this order, and the indicator draws one dot per page.
        val arrayList = listOf(R.drawable.userprofile, R.drawable.konjoexample, R.drawable.likeexample, R.drawable.passexample, R.drawable.reportexample, R.drawable.verificationexample)
        val swipeAdapter = ViewPagerAdapter(arrayList)
        val viewPager: ViewPager2 = findViewById(R.id.HelpPictures)
        viewPager.adapter = swipeAdapter
        findViewById<CircleIndicator3>(R.id.FrontPageCircleIndicator).setViewPager(viewPager)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back))
        findViewById<Button>(R.id.Back).setOnClickListener {
            finish()
        }


        if(Next){
            findViewById<Button>(R.id.SkipButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.Back).visibility = View.GONE

        } else{
            findViewById<Button>(R.id.SkipButton).visibility = View.GONE
            findViewById<Button>(R.id.Back).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.SkipButton).setOnClickListener {
            // Skip opens MatchingView when subscription is true; otherwise it sets
            // Premium.loginPremium to true and then opens Premium. This screen is not finished, so
            // it stays on the back stack in both cases.
            if(subscription) {
                startActivity(Intent(this, MatchingView::class.java))
            } else{
                Premium.loginPremium = true
                startActivity(Intent(this, Premium::class.java))
            }
        }

    }

}
