package com.obvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: the host's part (the replacement server, the app's server setting pointing at it),
 * then LauncherActivity as a phone starts it, printing what each screen shows. Given -Demail and
 * -Dpassword it signs in and prints the screen that opens (Home with the day's tasks).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        AppTestSupport.appPointedAtServer();
        // as on a release phone, no reports of unclosed resources (Robolectric turns them on)
        ReflectionHelpers.callStaticMethod(Class.forName("dalvik.system.CloseGuard"), "setEnabled",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        System.out.println("Replacement server: " + AppTestSupport.server().baseUrl());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppTestSupport.idle();
        print(launcher);
        String email = System.getProperty("email");
        if (email == null) return;
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
        launcher.findViewById(R.id.btnSignIn).performClick();
        Intent[] next = new Intent[1];
        try {
            AppTestSupport.waitFor(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        } catch (AssertionError stayed) {
            print(launcher);
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().get();
        RecyclerView tasks = screen.findViewById(R.id.recyclerview);
        if (tasks != null) AppTestSupport.waitFor(() -> tasks.getAdapter() != null);
        AppTestSupport.idle();
        print(screen);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /** The visible texts, one a line, in the order of the views. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() == 0 ? text.getHint() == null ? "" : "[" + text.getHint() + "]"
                    : text.getTransformationMethod() instanceof PasswordTransformationMethod ? "*".repeat(text.length()) : text.getText().toString();
            if (!shown.isBlank()) System.out.println("  " + shown.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
