/*
 * Lets the user view, pick and save one prompt with a written answer, stored under the Prompt node
 * of the user's database reference as Prompt and Answer children. On create the screen either
 * shows a prompt title passed in the intent or reads the saved pair once. When either value is
 * missing, the title, the answer box and the save button are hidden. A new prompt is chosen
 * through FunPromptsSelection, which sets the companion's Clicked and Question before finishing,
 * so onRestart here must read those fields. Saving writes both children, or deletes the node when
 * the answer is too short, and then closes the screen.
 */
package com.Valralio.valralio.Activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.Valralio.valralio.Config.ValralioConfiguration
import com.Valralio.valralio.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class  FunPrompt : AppCompatActivity() {
    override fun onRestart() {
        super.onRestart()
        // Reload the saved prompt unless a new one was just picked; a pick is shown once
        if (!Clicked) {
            // The read is a single-value event, so later database changes do not update the
            // screen; the empty onCancelled leaves the views as they were.
            ValralioConfiguration().userReference.child("Prompt").addListenerForSingleValueEvent(object :
                ValueEventListener {
                override fun onCancelled(p0: DatabaseError) {
                }

                override fun onDataChange(p0: DataSnapshot) {
                    val prompt = p0.child("Prompt").value as? String
                    val answer = p0.child("Answer").value as? String
                    // Both children must be strings; if either is missing or of another type, the
                    // editing views are hidden and only the prompt picker stays usable.
                    if (prompt != null && answer != null) {
                        findViewById<TextView>(R.id.TitleFun).text = prompt
                        findViewById<EditText>(R.id.TextFun).setText(answer)
                        // Remaining characters are maxLength minus the current text length, e.g.
                        // 150 − 40 = 110 for a 40-character answer.
                        val characters =
                            maxLength - findViewById<EditText>(R.id.TextFun).length()
                        findViewById<TextView>(R.id.TextCountFun).text = characters.toString()
                    } else
                    {
                        findViewById<TextView>(R.id.TitleFun).visibility = View.GONE
                        findViewById<EditText>(R.id.TextFun).visibility = View.GONE
                        findViewById<Button>(R.id.UpdateFun).visibility = View.GONE
                    }
                }

            })
        }
        else {
            // Reset first so that a later restart, such as returning from another screen, reloads
            // the saved pair instead of showing this pick again.
            Clicked = false
            findViewById<TextView>(R.id.TitleFun).text = Question
            // A fresh pick starts with an empty answer and makes visible again any views that a
            // missing saved prompt had hidden.
            findViewById<EditText>(R.id.TextFun).setText("")
            findViewById<TextView>(R.id.TitleFun).visibility = View.VISIBLE
            findViewById<EditText>(R.id.TextFun).visibility = View.VISIBLE
            findViewById<Button>(R.id.UpdateFun).visibility = View.VISIBLE
        }
    }


    /**
     * State shared with FunPromptsSelection: it sets Clicked and Question before finishing, and
     * onRestart reads and clears Clicked. Here maxLength only feeds the remaining-character
     * counter.
     */
    companion object {
        var Clicked = false
        var Question = ""
        var maxLength = 150
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_fun_prompt)

        MainActivity().buttonEffect(findViewById<Button>(R.id.UpdateFun))
        MainActivity().buttonEffect(findViewById<Button>(R.id.Back_ButtonFun))
        MainActivity().buttonEffect(findViewById<Button>(R.id.PromptFun))

        findViewById<Button>(R.id.Back_ButtonFun).setOnClickListener {
            finish()
        }

        // An intent carrying PromptCLicked set to true shows its Prompt extra as the title without
        // reading the database; otherwise the saved pair is loaded as in onRestart.
        val clicked = intent.getStringExtra("Prompt")
        val clickedBOol = intent.getBooleanExtra("PromptCLicked",false)
        if (!clickedBOol) {
            ValralioConfiguration().userReference.child("Prompt")
                .addListenerForSingleValueEvent(object :
                    ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                    }

                    override fun onDataChange(p0: DataSnapshot) {
                        val prompt = p0.child("Prompt").value as? String
                        val answer = p0.child("Answer").value as? String
                        if (prompt != null && answer != null) {
                            findViewById<TextView>(R.id.TitleFun).text = prompt
                            findViewById<EditText>(R.id.TextFun).setText(answer)
                            val characters =
                                maxLength - findViewById<EditText>(R.id.TextFun).length()
                            findViewById<TextView>(R.id.TextCountFun).text = characters.toString()
                        } else {
                            findViewById<TextView>(R.id.TitleFun).visibility = View.GONE
                            findViewById<EditText>(R.id.TextFun).visibility = View.GONE
                            findViewById<Button>(R.id.UpdateFun).visibility = View.GONE
                        }
                    }

                })
        }
        else
        {
            findViewById<TextView>(R.id.TitleFun).text = clicked
        }

        // All three callbacks recompute the counter from the EditText itself rather than from
        // their arguments; beforeTextChanged still sees the old text, so its value is replaced by
        // the two later calls.
        findViewById<EditText>(R.id.TextFun).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val characters =
                    maxLength - findViewById<EditText>(R.id.TextFun).length()
                findViewById<TextView>(R.id.TextCountFun).text = characters.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                val characters =
                    maxLength - findViewById<EditText>(R.id.TextFun).length()
                findViewById<TextView>(R.id.TextCountFun).text = characters.toString()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val characters =
                    maxLength - findViewById<EditText>(R.id.TextFun).length()
                findViewById<TextView>(R.id.TextCountFun).text = characters.toString()
            }

        })

        findViewById<Button>(R.id.PromptFun).setOnClickListener {
            val intent = Intent(this, FunPromptsSelection::class.java)
            startActivity(intent)
        }

        findViewById<Button>(R.id.UpdateFun).setOnClickListener {
            hideKeyboard(findViewById<EditText>(R.id.TextFun))
            // An answer needs at least two characters to be saved; e.g. a one-letter answer
            // removes the whole Prompt node, the prompt included.
            if (findViewById<EditText>(R.id.TextFun).text.length > 1) {
                val prompt = findViewById<TextView>(R.id.TitleFun).text.toString()
                val answer = findViewById<EditText>(R.id.TextFun).text.toString()
                // The title view's text is what gets stored as the prompt, so a picked or
                // intent-supplied prompt is saved exactly as it is shown.
                ValralioConfiguration().userReference.child("Prompt").child("Prompt").setValue(prompt)
                ValralioConfiguration().userReference.child("Prompt").child("Answer").setValue(answer)
                finish()
            }
            else {
                ValralioConfiguration().userReference.child("Prompt").removeValue()
                finish()
            }
        }

    }


    /**
     * Hides the soft keyboard using the window token of the given view; flag 0 adds no extra
     * conditions.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
