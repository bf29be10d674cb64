/*
 * Checks how Restring.getString chooses between a resource and a server translation. Server
 * strings are stored per language under Restring.STRINGS plus the language code. They are used
 * only when Restring.LANGUAGE names that language, and a key missing from the stored JSON falls
 * back to the resource text.
 */
package com.obvalin.appdata;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.obvalin.R;
import com.obvalin.utility.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestringTest {

    @Test
    public void theServersTranslationForTheAgentsLanguageWinsOverTheResource() {
        Context context = RuntimeEnvironment.getApplication();
        String resource = context.getString(R.string.loading_text);
        assertEquals(resource, Restring.getString(context, R.string.loading_text));

        // French strings from the server, the agent's language still English
        Prefs.with(context).save(Restring.STRINGS + "fr", "{\"loading_text\":\"Chargement\"}");
        // The French strings are stored but unused while no language is saved.
        assertEquals(resource, Restring.getString(context, R.string.loading_text));

        Prefs.with(context).save(Restring.LANGUAGE, "fr");
        assertEquals("Chargement", Restring.getString(context, R.string.loading_text));
        // a string the server did not translate
        assertEquals(context.getString(R.string.ok_text), Restring.getString(context, R.string.ok_text));
    }
}
