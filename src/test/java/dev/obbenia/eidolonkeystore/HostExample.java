/*
 * Runs SecretManager against a Robolectric activity and prints what it reads. It installs the
 * keystore provider, then reads once before any save, then saves and reads back each
 * comma-separated entry of the texts property.
 */
package dev.obbenia.eidolonkeystore;

import android.app.Activity;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the game script's part: mvn -q test -Dtest=HostExample -Dtexts="first secret,second secret" */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() {
        AndroidKeyStoreProvider.install();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("before any save: " + SecretManager.getDecryptedString(activity));
        // With texts unset, splitting the empty default gives one empty string, so
        // saveEncryptedString is still called once, with "".
        for (String text : System.getProperty("texts", "").split(",")) {
            SecretManager.saveEncryptedString(activity, text);
            System.out.println("saved \"" + text + "\", read back: " + SecretManager.getDecryptedString(activity));
        }
    }
}
