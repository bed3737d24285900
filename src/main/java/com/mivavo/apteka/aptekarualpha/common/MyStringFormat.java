/*
 * Keeps an EditText inside a fixed mask: typed characters go into placeholder slots, deletions
 * turn a slot back into the placeholder, and mask literals cannot be changed. After each edit
 * setStringAfterInputCharacter works out the new text and cursor, writes the text back only when
 * it differs from what the field holds, and then moves the selection.
 */
package com.mivavo.apteka.aptekarualpha.common;

import android.widget.EditText;

public class MyStringFormat {
    private String mask;
    private Character characterReplacement;
    private String formattedString;
    private int cursorPosition;

    public MyStringFormat(String mask, Character characterReplacement) {
        this.mask = mask;
        this.characterReplacement = characterReplacement;
        formattedString = this.mask;
        setCursorPosition(mask.indexOf(this.characterReplacement));
    }

    public String getFormattedString() {
        return formattedString;
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setStringAfterInputCharacter(EditText editText, String new_string, int changePosition) {
        // Length alone decides the case: longer means a typed character, shorter a deletion, equal
        // only moves the cursor.
        if (formattedString.length() < new_string.length()) {
            handleInputCharacter(new_string, changePosition);
        }
        else if (formattedString.length() > new_string.length()) {
            handleDeleteCharacter(new_string, changePosition);
        } else if (changePosition > 0 && mask.indexOf(characterReplacement) <= changePosition) {
            cursorPosition = changePosition;
        }
        if (!new_string.contentEquals(formattedString)) {
            editText.setText(formattedString);
        }
        editText.setSelection(cursorPosition);
    }

    private void handleDeleteCharacter(String new_string, int changePosition) {
        // A deleted slot keeps the old text and resets only that slot. With mask "(__)" and text
        // "(12)", deleting at 2 gives "(1_)" and cursor 2; deleting the literal at 3 keeps "(12)"
        // and puts the cursor just after the last slot before it, at 3.
        if (mask.charAt(changePosition) == characterReplacement) {
            formattedString = formattedString.substring(0, changePosition)+characterReplacement+
                    formattedString.substring(changePosition+1, formattedString.length());
            setCursorPosition(changePosition);
        } else {
            int new_position = mask.substring(0, changePosition).lastIndexOf(characterReplacement)+1;
            if(new_position==0){
                new_position = mask.indexOf(characterReplacement);
            }
            setCursorPosition(new_position);
        }
    }

    private void handleInputCharacter(String new_string, int changePosition) {
        if (mask.length() > changePosition) {
            if (mask.charAt(changePosition) == characterReplacement) {
                setCursorPosition(mask.indexOf(characterReplacement, changePosition + 1));
                // The insert pushed the slot's placeholder to changePosition+1, and dropping it
                // keeps the mask's length. Typing 5 at 1 into "(__)" gives "(5__)", cut to "(5_)",
                // with the cursor at 2.
                formattedString = new_string.substring(0, changePosition + 1) +
                        new_string.substring(changePosition + 2);
            } else {
                // A character typed on a literal is lost when the unchanged text is written back;
                // only the cursor moves on to the next slot.
                setCursorPosition(mask.indexOf(characterReplacement, cursorPosition + 1));
            }
            formattedString = formattedString.substring(0, mask.length());
        }
    }

    public void setCursorPosition(int cursorPosition) {
        if(cursorPosition<mask.length() && cursorPosition>=0){
            this.cursorPosition = cursorPosition;
        } else {
            // Any out-of-range value, including -1 from a failed indexOf, parks the cursor at the
            // end.
            this.cursorPosition = mask.length();
        }
    }

    public void initFocusCursorPosition(int default_position) {
        int init_cursor_pos = formattedString.indexOf(characterReplacement);
        if(init_cursor_pos==-1) {
            init_cursor_pos = default_position;
        }
        setCursorPosition(init_cursor_pos);
    }

}
