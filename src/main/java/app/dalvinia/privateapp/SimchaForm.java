/*
 * Builds a form of labelled spinners and text fields inside the given layout and turns the user's
 * choices into a JSON object for a simcha speech request. Choosing an event rebuilds the
 * relationship options. Any selection change then calls the changed callback, so the caller can
 * recheck ready(). payload() requires ready() and adds the optional tone, theme and details only
 * when they are filled in.
 */
package app.dalvinia.privateapp;

import android.app.Activity;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Collects the inputs for a simcha speech. */
final class SimchaForm {
  static final String MODE = "Speech for a simcha";
  private final Activity activity;
  private final LinearLayout form;
  private final Spinner event;
  private final Spinner relation;
  private final Spinner format;
  private final Spinner tone;
  private final EditText theme;
  private final EditText details;

  SimchaForm(Activity activity, LinearLayout form, Runnable changed) {
    this.activity = activity;
    this.form = form;
    // Creation order sets the on-screen order, because each choice or field appends its label and
    // then its input to form; position 0 of every spinner is a prompt, not a value.
    event = choice("Event", "Choose an event", "Wedding", "Bar mitzvah", "Other");
    relation = choice("Relationship", "Choose your relationship");
    format = choice("Format", "Choose a format", "Short Shabbos speech",
        "Divrei Torah", "Other");
    tone = choice("Tone \u00b7 optional", "No preference", "Warm", "Formal",
        "Lighthearted");
    theme = field("Torah theme or source \u00b7 optional", 160);
    details = field("Event or format details \u00b7 optional", 600);
    // The relationship choices depend on the selected event.
    event.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view,
                                           int index, long id) {
        // Wedding (index 1) gives the prompt, both sides and the five general relations; Bar
        // mitzvah (2) gives the prompt, the boy's family and the five; Other (3) gives the prompt
        // and the five; the prompt (0) leaves only the prompt.
        final ArrayList<String> options =
            new ArrayList<>(Arrays.asList("Choose your relationship"));
        if (index == 1) options.addAll(Arrays.asList("Chosson\u2019s side",
            "Kallah\u2019s side"));
        if (index == 2) options.add("Bar mitzvah boy\u2019s family");
        if (index > 0) options.addAll(Arrays.asList("Parent", "Brother", "Sister",
            "Friend", "Other"));
        final String previous = String.valueOf(relation.getSelectedItem());
        setChoices(relation, options.toArray(new String[0]));
        // A previous choice missing from the new list, such as "Chosson’s side" after switching to
        // Bar mitzvah, gives -1, which is raised to 0, the prompt.
        relation.setSelection(Math.max(0, options.indexOf(previous)));
        changed.run();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    // Each of these spinners notifies changed on every selection; the event spinner does so
    // through its own listener after rebuilding the relationships.
    final Spinner[] required = new Spinner[] { relation, format, tone };
    for (final Spinner current : required) current.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override public void onItemSelected(AdapterView<?> parent, View view,
                                               int index, long id) { changed.run(); }
          @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
  }

  boolean ready() {
    // Tone is left out because its position 0, "No preference", is a valid answer.
    return event.getSelectedItemPosition() > 0
        && relation.getSelectedItemPosition() > 0
        && format.getSelectedItemPosition() > 0;
  }

  JSONObject payload() throws JSONException {
    if (!ready()) throw new IllegalArgumentException(
        "Choose the event, relationship and format.");
    final JSONObject data = new JSONObject()
        .put("event", event.getSelectedItem().toString())
        .put("relation", relation.getSelectedItem().toString())
        .put("format", format.getSelectedItem().toString());
    if (tone.getSelectedItemPosition() > 0) data.put("tone",
        tone.getSelectedItem().toString());
    if (theme.length() > 0) data.put("theme", theme.getText().toString().trim());
    if (details.length() > 0) data.put("details",
        details.getText().toString().trim());
    return data;
  }

  private void label(String text, View input) {
    final TextView label = new TextView(activity);
    label.setText(text);
    label.setTextSize(17);
    label.setTextColor(activity.getColor(R.color.ink));
    // A generated id lets setLabelFor tie the label to its input for accessibility services.
    input.setId(View.generateViewId());
    label.setLabelFor(input.getId());
    form.addView(label);
    form.addView(input);
  }

  private Spinner choice(String text, String... items) {
    final Spinner input = new Spinner(activity);
    setChoices(input, items);
    label(text, input);
    return input;
  }

  /**
   * Swaps in a whole new adapter; used both for the initial items and for each rebuild of the
   * relationship options.
   */
  private void setChoices(Spinner input, String[] items) {
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(
        android.R.layout.simple_spinner_dropdown_item);
    input.setAdapter(adapter);
  }

  private EditText field(String text, int max) {
    final EditText input = new EditText(activity);
    input.setTextSize(18);
    input.setTextColor(activity.getColor(R.color.ink));
    // Caps the text at max characters: 160 for the theme and 600 for the details.
    input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
    input.setMaxLines(2);
    label(text, input);
    return input;
  }
}
