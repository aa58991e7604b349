/*
 * Copies user input from a dynamically built form into a map keyed by each view's tag, and writes
 * stored values back into such a form. createSendMap walks the container's direct children. A tag
 * ending in "_confirm" is checked against its original view instead of being added. Any other
 * tagged view adds a value converted according to its widget type and its Field definition, and
 * the matching Field also receives that value as a string. The first failed check shows a Toast
 * and makes the whole result null; fillFields does the reverse for text boxes and checkboxes only.
 */
package com.zalsatix.eventbrowser.authentication.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.math.BigDecimal;
import java.util.HashMap;

public class UserFormSubmitHelper {

    /**
     * Only direct children are read, so inputs nested inside inner layouts are ignored. Tags are
     * cast to String, so a tag of any other type throws.
     */
    public static HashMap<String, Object> createSendMap(ViewGroup container, Context ctx, HashMap<String, Field> fields) {
        HashMap<String, Object> sendFieldsMap = new HashMap<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTag() != null) {
                String tag = (String)child.getTag();
                // For checkboxes the original's value is read from the map built so far, so an
                // original checkbox must come before its confirmation view in the container.
                if (tag.endsWith("_confirm")) {
                    if (!confirmWithOriginal(child, container, tag, sendFieldsMap, fields, ctx)) return null;
                } else {
                    Object value = null;
                    if (child instanceof EditText) {
                        String userInput = ((EditText)child).getText().toString();
                        Field f = fields.get(tag);
                        if (f != null && f.getRole().equals("login phone number")) {
                            userInput = userInput.trim();
                        }

                        // A blank password field is skipped entirely: it is neither added to the
                        // map nor copied into its Field.
                        if (f != null && f.getRole().equalsIgnoreCase("login password") &&
                                userInput.isEmpty()) {
                            continue;
                        } else if (fields != null && fields.get(tag) != null && fields.get(tag).getType().equalsIgnoreCase("number")) {
                            // Make sure this is a numeric value:
                            // Note that this looks like an if-elsif-else but in case of error the function ends.
                            if (!userInput.isEmpty()) {
                                try {
                                    // For example "42" becomes 42.0; a blank number field leaves
                                    // value null, which is still sent under its tag, and text that
                                    // does not parse shows a toast with the field's hint and
                                    // aborts.
                                    value = Double.parseDouble(userInput);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(ctx, ctx.getString(R.string.invalidNumberField, ((TextView)child).getHint()), Toast.LENGTH_LONG).show();
                                    return null;
                                }
                            }
                        } else {
                            value = userInput;
                        }

                    } else if (child instanceof CheckBox) {
                        value = ((CheckBox)child).isChecked();

                    } else if (child instanceof Spinner) {
                        Spinner spinner = (Spinner)child;
                        int position = spinner.getSelectedItemPosition();
                        // Position 0 is taken as "nothing chosen", so position p maps to
                        // values[p-1]; for example position 3 sends the id of values[2].
                        if (position == 0) {
                            value = null;
                        }
                        else if (fields.get(tag) == null && tag.endsWith("_old")) {
                            // A tag "x_old" with no Field of its own uses the values of Field "x",
                            // with the four-character suffix removed.
                            Field.FieldValue[] vs = fields.get(tag.substring(0, tag.length()-4)).getValues();
                            value = vs[position - 1].getId();
                        }
                        else if (fields.get(tag) == null) {
                            // Other spinners with no matching Field are left out of the map.
                            continue;
                        }
                        else {
                            Field.FieldValue[] vs = fields.get(tag).getValues();
                            value = vs[position - 1].getId();
                        }

                    } else if (child instanceof CompoundPhoneNumberLayout) {
                        CompoundPhoneNumberLayout layout = (CompoundPhoneNumberLayout)child;
                        value = layout.getText();

                    } else {
                        // Any other tagged widget is sent with a null value.
                        value = null;
                    }

                    if (fields != null && fields.get(tag) != null) {
                        Field f = fields.get(tag);
                        // Stores the string form, so a number field holding 42.0 stores "42.0" and
                        // a checkbox stores "true" or "false".
                        f.setUserInput(value == null ? null : value.toString());
                    }

                    sendFieldsMap.put(tag, value);
                }
            }
        }

        return sendFieldsMap;

    }

    /**
     * Returns true when the confirmation matches; otherwise shows a toast and returns false. The
     * original tag is the confirm tag without its eight-character "_confirm" suffix, for example
     * "email_confirm" gives "email".
     */
    private static boolean confirmWithOriginal(View child, ViewGroup parent, String tag, HashMap<String, Object> fieldsMap, HashMap<String, Field> fields, Context ctx) {

        String originalTag = ((String)child.getTag()).substring(0, tag.length()-8);
        View original = parent.findViewWithTag(originalTag);
        if (child instanceof EditText && original instanceof TextView) {
            String originalValue = ((TextView)original).getText().toString();
            String toConfirm = ((EditText)child).getText().toString();
            // Requires a Field for the original tag. Both decimal strings are cut to their integer
            // part, so "12.0" matches "12", and "12.9" also becomes "12" because toBigInteger
            // truncates.
            if (fields.get(originalTag).getType().equalsIgnoreCase("number")) {
                if (toConfirm.matches("-?\\d+(\\.\\d+)?")) {
                    toConfirm = new BigDecimal(toConfirm).toBigInteger().toString();
                }
                if (originalValue.matches("-?\\d+(\\.\\d+)?")) {
                    originalValue = new BigDecimal(originalValue).toBigInteger().toString();
                }
            }
            // An empty original always passes, while a filled original needs a non-empty
            // confirmation that is equal to it.
            if (!originalValue.isEmpty() && toConfirm.isEmpty()) {
                Toast.makeText(ctx, String.format(ctx.getString(R.string.xIsEmpty), ((TextView)child).getHint()), Toast.LENGTH_LONG).show();
                return false;
            } else if (originalValue.isEmpty()) {
                return true;
            } else if (!toConfirm.equals(originalValue)) {
                Log.e("Field Confirmation", "pass confirmation conflict: " + originalTag);
                Toast.makeText(ctx, ctx.getString(R.string.notMatchOriginalField, ((TextView)child).getHint()), Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }

        } else if (child instanceof CheckBox) {
            boolean originalValue = ((Boolean)fieldsMap.get(originalTag)).booleanValue();
            boolean toConfirm = ((CheckBox)child).isChecked();
            if (originalValue != toConfirm) {
                Log.e("Field Confirmation", "pass confirmation conflict: " + toConfirm + " != " + originalValue);
                Toast.makeText(ctx, ctx.getString(R.string.notMatchOriginalField, ((CheckBox)original).getText()), Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }

        } else if (child instanceof Spinner) {
            Spinner originalSpinner = (Spinner)original;
            Spinner spinner = ((Spinner)child);

            // Spinners are compared by selected position, not by the id of the chosen value.
            int toConfirm = spinner.getSelectedItemPosition();
            int originalProposedValues = originalSpinner.getSelectedItemPosition();
            if (toConfirm != originalProposedValues) {
                Log.e("Field Confirmation", "pass confirmation conflict: " + toConfirm + " != " + originalProposedValues);
                // The toast names the field by the confirmation spinner's item at position 0.
                Toast.makeText(ctx, ctx.getString(R.string.notMatchOriginalField, spinner.getItemAtPosition(0).toString() ), Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } else {
            // Confirmation views of any other type are rejected with an exception.
            throw new IllegalStateException("confirmation not supported: " + child.getClass().toString());
        }
    }

    /**
     * Only direct children whose tag has a non-null value in the map are filled. Text boxes get
     * the value's toString, and checkboxes expect a Boolean, otherwise the cast throws. Spinners
     * and other views are left unchanged.
     */
    public static void fillFields(HashMap<String, Object> map, ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getTag() != null) {
                String tag = (String)child.getTag();
                Object value = null;
                if (map.get(tag) != null) {
                    if (child instanceof EditText) {
                        value = map.get(tag);
                        ((EditText)child).setText(value.toString());

                    } else if (child instanceof CheckBox) {
                        value = map.get(tag);
                        ((CheckBox)child).setChecked(((Boolean)value).booleanValue());
                    }
                }
            }
        }
    }
}
