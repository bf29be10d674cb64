/*
 * Creates a fresh agent for tests that change the account. It sends one synchronous sign-up call
 * to the server with numbered, unique details. It then stores the returned access token and agent
 * record both in the AppManager singleton and in persistent storage, so screens built afterwards
 * run as that agent.
 */
package com.obvalin.activities;

import android.content.Context;

import com.obvalin.AppTestSupport;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

/** An agent of its own for a test that changes the account (the seed agent is shared by every test of the JVM):
 *  signed up at the server and its session stored as SignUpActivity stores it. */
public final class NewAgent {
    /**
     * Shared by every caller in the JVM, so each sign-up gets its own number. For example, the
     * third call uses login id new_agent3 and phone 5550103.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private NewAgent() {
    }

    public static FleetInfo signUp() {
        Context context = AppTestSupport.appPointedAtServer();
        // Taken once per call, so the name, login id, phone and e-mail all carry the same number.
        int n = COUNT.incrementAndGet();
        try {
            // execute() runs the request on the calling thread, so the token and agent are stored
            // before signUp returns.
            UniversalPojo pojo = RestClient.getApiInterface(context).fleetSignUp(new CommonParams.Builder()
                    .add("name", "New Agent" + n).add("first_name", "New").add("last_name", "Agent" + n).add("login_id", "new_agent" + n)
                    .add("phone", "555010" + n).add("email", "new" + n + "-" + System.nanoTime() + "@obvalin.test")
                    .add("password", "secret123").add("device_type", Dependencies.getDeviceType(context))
                    .add("device_token", Dependencies.getDeviceToken(context)).build().getMap())
                    .execute().body().toResponseModel(UniversalPojo.class);
            Dependencies.saveAccessToken(context, pojo.getAccessToken());
            FleetInfo fleetInfo = pojo.getFleetInfo();
            // The registration status comes in the response beside the agent record, not inside
            // it, so it is copied onto the record before the record is stored.
            fleetInfo.setRegistration_status(pojo.getRegistrationStatus());
            AppManager.getInstance().setFleetInfo(fleetInfo);
            Dependencies.saveFleetInfo(context, fleetInfo);
            return fleetInfo;
        } catch (IOException e) {
            // Wrapped as unchecked so @Before methods can call signUp without declaring
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
