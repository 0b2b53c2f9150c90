package com.esri.indoors.helpers

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Used to handle changes made to the [EditText] where the user types a title before reserving a meeting room,
 * or scheduling a meeting room.
 *
 * Prevents the user from submitting reservation if no title is entered. If a user enters a title,
 * then erases the title (backspace), the submit button is disabled again, until a the user types input into
 * the title field.
 */
internal class MeetingTitleTextWatcher(private val mtgConfirmBtn: TextView?,
                                       private val disabledButtonColor: Int,
                                       private val buttonColor: Int)
    : TextWatcher {

    /**
     * Only onTextChanged matters here. TextWatcher requires the other two callbacks.
     */
    override fun afterTextChanged(p0: Editable?) {}

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}


    /**
     * Runs on every edit. A null or empty title disables the button and uses disabledButtonColor.
     * A title made only of spaces still counts as input.
     */
    override fun onTextChanged(title: CharSequence?, p1: Int, p2: Int, p3: Int) {
        if (title == null || title.length == 0) { // no user input here.
            mtgConfirmBtn?.setTextColor(disabledButtonColor)
            mtgConfirmBtn?.isEnabled = false
        } else { // user input detected!
            mtgConfirmBtn?.setTextColor(buttonColor)
            mtgConfirmBtn?.isEnabled = true
        }
    }
}
