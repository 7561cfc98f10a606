/*
 * Shows the prompt list and hands the chosen prompt back to FunPrompt through FunPrompt's
 * companion fields rather than through an intent result. It reuses the edit_settings layout under
 * a new title and acts as the adapter's click listener. A tap maps the row position to prompt
 * text, sets Clicked and Question, and then finishes, so FunPrompt's onRestart picks them up.
 */
package com.Valralio.valralio.Activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Valralio.valralio.R

class FunPromptsSelection : AppCompatActivity() , OnSendAppSettingsClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_settings)

        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_Button))

        findViewById<RecyclerView>(R.id.SettingsRecyclerView).adapter =
            FunPromptSelectionAdapter(this)
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.SettingsRecyclerView).setHasFixedSize(true)

        findViewById<TextView>(R.id.Title).text = "Select Prompt"

        findViewById<Button>(R.id.Back_Button).setOnClickListener {
            finish()
        }


    }


    /**
     * Each text must match the adapter row at the same position; a position outside 0 to 11 does
     * nothing and leaves this screen open.
     */
    override fun onSendAppSettingsClickListener(position: Int) {
        when(position) {
            0 -> {
               prompt("Who was the last person you texted and what did you say to them?")
            }
            1 -> {
                prompt("What is the last thing you Googled?")
            }
            2 -> {
                prompt("What’s the last photo on your camera roll of?")
            }
            3 -> {
                prompt("Name a non-negotiable for you when it comes to a relationship.")
            }
            4 -> {
                prompt("What if I told you…")
            }
            5 -> {
                prompt("I’m looking for….")
            }
            6 -> {
                prompt("Don’t hate me if….")
            }
            7 -> {
                prompt("The dorkiest thing about me…")
            }
            8 -> {
                prompt("My simple pleasures…")
            }
            9 -> {
                prompt("I’m weirdly attracted to…")
            }
            10 -> {
                prompt("First round is on me…")
            }
            11 -> {
                prompt("My ideal fake sick day would…")
            }
        }
    }

    /**
     * Clicked must be true before finish, because FunPrompt shows Question only when it finds that
     * flag set on restart.
     */
    private fun prompt(question: String) {
        FunPrompt.Clicked = true
        FunPrompt.Question = question
        finish()
    }

}
