/*
 * Robolectric tests that drive the SocialDistance activity the way a user and the system would,
 * then check what it shows, plays, schedules and saves. Static state shared through SocialDistance
 * and RunTracing outlives each test, so setUp clears it and sets up a granted location permission
 * and an enabled, discoverable adapter before any test starts the activity. The helpers work in a
 * fixed order. start() builds the activity and waits for its scan thread. pick() and open() act
 * through the options menu, and close() hands a screen's result back to the activity. found() and
 * broadcast() deliver Bluetooth broadcasts and run the main looper. nextWindow() ages every
 * contact by one 5 s window, so that the next sighting counts again.
 */
package com.zenvolio.software.sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** Drives the app as a user and the system would: menu items, buttons, broadcasts, alarms and results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocialDistanceTest.LoadingInterstitial.class, instrumentedPackages = "com.google.android.gms.ads")
public class SocialDistanceTest {
    private static final String ANA = "00:11:22:33:44:01";
    private static final String BOB = "00:11:22:33:44:02";
    private static final String THIRD = "00:11:22:33:44:03";
    /**
     * The store link that the about screen is expected to copy to the clipboard and load in its
     * web view.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.software.sd";

    /** No ad service answers here: each interstitial request loads at once, until it is shown. */
    @Implements(InterstitialAd.class)
    public static class LoadingInterstitial {
        /**
         * Held per shadowed InterstitialAd, so a shown ad stays unloaded until the next loadAd
         * call.
         */
        private boolean loaded;

        @Implementation
        protected void loadAd(AdRequest request) {
            loaded = true;
        }

        @Implementation
        protected boolean isLoaded() {
            return loaded;
        }

        /**
         * Clearing the flag lets the tests tell a shown ad (isLoaded false) from one that was only
         * loaded.
         */
        @Implementation
        protected void show() {
            loaded = false;
        }
    }

    private BluetoothAdapter adapter;
    private ActivityController<SocialDistance> controller;
    private SocialDistance app;
    /**
     * The intent of the screen last started by open(); close() passes it back so the result
     * matches that request.
     */
    private Intent opened;
    /**
     * Cached for one started activity; start() resets it so a new activity builds its own menu.
     */
    private Menu menu;

    @Before
    public void setUp() {
        // These statics live across tests in the same JVM, so each is reset; 15 s is the contact
        // time that the titles and thresholds below assume.
        SocialDistance.contactos = new ArrayList<SocialDistance.Contact>();
        SocialDistance.tiempoContacto = 15;
        SocialDistance.scanThread = null;
        RunTracing.alarmManager = null;
        RunTracing.pendingIntent = null;
        // Registers a 500 ms clip with no preparation delay for both sounds, so the media player
        // can prepare them and they finish within the 1 s that nextWindow idles.
        for (int sound : new int[] {R.raw.alarm, R.raw.alarmon}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenvolio.software.sd/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("My phone");
        // An enabled, discoverable adapter means start() asks for neither; tests that need those
        // requests change this before calling start().
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    private void start() throws InterruptedException {
        // setup() runs the activity through create, start and resume before the scan thread is
        // awaited.
        controller = Robolectric.buildActivity(SocialDistance.class).setup();
        app = controller.get();
        menu = null;
        scanned();
    }

    private void scanned() throws InterruptedException {
        // Joining the scan thread lets assertions run after its work; with no thread started there
        // is nothing to wait for.
        if (SocialDistance.scanThread != null) SocialDistance.scanThread.join();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SocialDistance.class.getName() + "conf", Context.MODE_PRIVATE);
    }

    /** The options menu, made once for each start and prepared each time it opens, as Android does. */
    private Menu menu() {
        if (menu == null) {
            menu = new PopupMenu(app, app.findViewById(R.id.frame)).getMenu();
            app.onCreateOptionsMenu(menu);
        }
        app.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(int item) {
        // The activity must report that it handled the item, or the test fails here.
        assertTrue(app.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(item)));
    }

    private <T extends Activity> T open(int item, Class<T> screen) {
        pick(item);
        // Takes the intent the menu item started for a result, checks that it targets the expected
        // screen, then builds that screen from the same intent.
        opened = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    private void close(Activity screen, int button) {
        // The button is expected to finish the screen; its result code and data are then delivered
        // to the activity as if Android returned them.
        screen.findViewById(button).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(app).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(String name, String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Sent as the system sends it, with the device and its RSSI as a short extra.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    /** The next 5 s window: the contacts' clock moves back 5 s and the sounds play out. */
    private void nextWindow() {
        for (SocialDistance.Contact c : SocialDistance.contactos) c.temps -= 5000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int shown(int band) {
        int visible = 0;
        for (int i = 1; i <= 10; i++) {
            // Looks up views named id_<band>_<i> for i from 1 to 10; an id of 0 means no such view
            // exists, and that view is skipped.
            int id = app.getResources().getIdentifier("id_" + band + "_" + i, "id", app.getPackageName());
            if (id != 0 && app.findViewById(id).getVisibility() == View.VISIBLE) visible++;
        }
        return visible;
    }

    private void contact(String name, String address, int count, long temps, boolean whitelisted) {
        // The constructor is passed a fixed RSSI of -50 for each seeded contact.
        SocialDistance.contactos.add(new SocialDistance.Contact(name, address, -50, count, temps, whitelisted));
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void startAsksForBluetoothAndScansOnceItIsOn() throws Exception {
        // With Bluetooth off at start, the activity is expected to ask for it to be enabled and to
        // add one ad view.
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals(1, ((ViewGroup) app.findViewById(R.id.ad_view_container)).getChildCount());
        Intent enable = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // A refusal shows the Bluetooth message and starts no discovery; an OK with the adapter
        // now on starts the scan and shows the adapter name.
        shadowOf(app).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.MISSATGE_BLUETOOTH), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        shadowOf(app).receiveResult(enable, Activity.RESULT_OK, null);
        scanned();
        assertEquals("My phone", text(app, R.id.myName));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanTicksRescheduleThroughTheAlarmAndDiscoveryStartsAgain() throws Exception {
        // Connectable but not discoverable, so start() asks for visibility for 3600 s and
        // schedules the next tick about 30 s ahead, allowing 250 ms of drift.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        start();
        Intent visible = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.getAction());
        assertEquals(3600, visible.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(adapter.isDiscovering());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals(30000, tick.triggerAtTime - SystemClock.elapsedRealtime(), 250);

        // with discovery stopped and no location permission, the next tick retries in 500 ms
        adapter.cancelDiscovery();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        alarms.fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        // The retry alarm is set from another thread, so this waits up to 200 × 25 ms = 5 s for it
        // to appear.
        for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(25);
        assertEquals(500, alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 250);

        // a tick that overlaps one holding the wake lock leaves the lock to that tick
        app.wakeLock.acquire();
        // run() is called on the test thread, so the lock state can be read right after it
        // returns.
        SocialDistance.scanThread.run();
        assertTrue(app.wakeLock.isHeld());

        // Moving the last ad time back by more than 120000 ms passes the gap for index 1, so the
        // end of discovery starts discovery again, moves the index to 2 and shows the loaded ad,
        // which leaves it unloaded.
        app.ultimaPublicidad -= 120001;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(adapter.isDiscovering());
        assertEquals(2, app.publicidadIndex);
        assertFalse(app.interstitial.isLoaded());
    }

    @Test
    public void nearbyDevicesShowByBandWithTheNearestNamed() throws Exception {
        start();
        // Carl is whitelisted, so only Ana at -100 and Bob at -75 are expected in bands 70 and 85.
        // Bob, the nearer of the two, is named, with the orange colour and the dissatisfied face.
        contact("Carl", THIRD, 1, System.currentTimeMillis(), true);
        found("Ana", ANA, -100);
        found("Bob", BOB, -75);
        found("Carl", THIRD, -30);
        assertEquals(1, shown(70));
        assertEquals(1, shown(85));
        assertEquals(0, shown(95));
        assertEquals("2 near", text(app, R.id.info));
        assertEquals("Bob", text(app, R.id.social));
        assertEquals(0xFFFF8000, app.info.getCurrentTextColor());
        assertEquals(R.drawable.ic_dissatisfied, shadowOf(app.careto.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aDeviceCloseForTheContactTimeRaisesTheAlerts() throws Exception {
        start();
        // One sighting per window: the first two add 5 s each with no toast, and the third reaches
        // count 3, that is 3 × 5 s = 15 s, the contact time.
        found("Bob", BOB, -60);
        nextWindow();
        found("Bob", BOB, -60);
        assertEquals(0, ShadowToast.shownToastCount());
        nextWindow();
        found("Bob", BOB, -60);
        assertEquals(3, SocialDistance.contactos.get(0).count);
        // At 15 s the toast names Bob, both sounds play, and one notification carries his name.
        assertEquals(app.getString(R.string.MISSATGE_ATENCIO) + " Bob\r\n" + app.getString(R.string.MISSATGE_AFEGIT),
                ShadowToast.getTextOfLatestToast());
        assertTrue(app.alarmaInicio.isPlaying());
        assertTrue(app.alarma.isPlaying());
        Notification alert = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(alert).getContentText());
    }

    @Test
    public void contactsScreenListsLongContactsUnderTheirDaysAndClears() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // Counts give contact time in 5 s steps. Dan has 12 (60 s) from a day earlier, Ana has 3
        // (15 s), Bob has 2 (10 s, under the threshold) and Carl has 24 but is whitelisted.
        contact("Dan", ANA, 12, now - 86400000L, false);
        contact("Ana", BOB, 3, now, false);
        contact("Bob", THIRD, 2, now, false);
        contact("Carl", "00:11:22:33:44:04", 24, now, true);

        Contactes screen = open(R.id.MenuAgenda, Contactes.class);
        assertEquals("Contacts > 15s", text(screen, R.id.titol));
        LinearLayout list = screen.findViewById(R.id.container);
        // Four rows are expected: a day header, Dan, a second header, then Ana. Bob and Carl are
        // left out, so the MAX line names Dan rather than Carl.
        assertEquals(4, list.getChildCount());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("[ "));
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().matches("   [ \\d]\\d:\\d\\d Dan 1m"));
        assertTrue(((TextView) list.getChildAt(2)).getText().toString().startsWith("[ "));
        assertTrue(((TextView) list.getChildAt(3)).getText().toString().endsWith(" Ana 15s"));
        assertTrue(text(screen, R.id.maxContacte).matches("MAX:[ \\d]\\d:\\d\\d Dan 1m"));
        close(screen, R.id.continue_button);
        assertEquals(4, SocialDistance.contactos.size());

        // Clearing removes every contact except the whitelisted Carl.
        close(open(R.id.MenuAgenda, Contactes.class), R.id.clear_button);
        assertEquals(1, SocialDistance.contactos.size());
        assertEquals("Carl", SocialDistance.contactos.get(0).nom);
    }

    @Test
    public void contactsScreenCarriesWholeMinutesAndHours() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // 12 × 5 s = 60 s = 1m, 24 gives 2m, 720 gives 3600 s = 1h, and 733 gives 3665 s = 1h1m5s.
        int[] counts = {12, 24, 720, 733};
        for (int count : counts) contact("Ana", ANA, count, now, false);
        Contactes screen = open(R.id.MenuAgenda, Contactes.class);
        LinearLayout list = screen.findViewById(R.id.container);
        String[] shown = {"1m", "2m", "1h", "1h1m5s"};
        for (int i = 0; i < shown.length; i++) {
            // Row 0 is the day header, so contact rows start at index 1.
            assertTrue(((TextView) list.getChildAt(i + 1)).getText().toString().endsWith(" Ana " + shown[i]));
        }
        assertTrue(text(screen, R.id.maxContacte).endsWith(" Ana 1h1m5s"));
    }

    @Test
    public void whitelistFlagsEveryContactOfANameAndItsAddressesAreSkipped() throws Exception {
        start();
        long now = System.currentTimeMillis();
        contact("Ana", ANA, 1, now, false);
        contact("Bob", BOB, 1, now, false);
        contact("Ana", THIRD, 1, now, false);

        WhiteList screen = open(R.id.MenuWhiteList, WhiteList.class);
        LinearLayout boxes = screen.findViewById(R.id.container);
        // One checkbox per name, so three contacts under two names give two boxes.
        assertEquals(2, boxes.getChildCount());
        CheckBox ana = (CheckBox) boxes.getChildAt(0);
        assertEquals("Ana", ana.getText().toString());
        ana.setChecked(true);
        close(screen, R.id.continue_button);

        // Checking Ana is expected to flag both of her entries in the saved list, though they have
        // different addresses.
        ArrayList<SocialDistance.Contact> saved = app.devoldreDispositius(prefs().getString("contactes", ""));
        assertTrue(saved.get(0).eliminat);
        assertFalse(saved.get(1).eliminat);
        assertTrue(saved.get(2).eliminat);
        // A later sighting at one of Ana's addresses is skipped, so nobody is counted near.
        found("Ana", THIRD, -40);
        assertEquals("0 near", text(app, R.id.info));
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        start();
        // Sound and vibration start checked, so one pick turns each off; the other choices are
        // radio items in their groups.
        pick(R.id.MenuDistanciaAlta);
        pick(R.id.MenuTemps60s);
        pick(R.id.MenuSound);
        pick(R.id.MenuVibration);
        found("Bob", BOB, -70);
        controller.pause().stop().destroy();

        // The statics are reset by hand, so the values seen after the second start can only come
        // from the saved preferences.
        SocialDistance.contactos = new ArrayList<SocialDistance.Contact>();
        SocialDistance.tiempoContacto = 15;
        start();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.MenuDistanciaAlta).isChecked());
        assertFalse(menu.findItem(R.id.MenuDistanciaMitja).isChecked());
        assertTrue(menu.findItem(R.id.MenuTemps60s).isChecked());
        assertFalse(menu.findItem(R.id.MenuTemps15s).isChecked());
        assertFalse(menu.findItem(R.id.MenuSound).isChecked());
        assertFalse(menu.findItem(R.id.MenuVibration).isChecked());
        assertEquals(60, SocialDistance.tiempoContacto);
        assertEquals(1, SocialDistance.contactos.size());
        assertEquals("Bob", SocialDistance.contactos.get(0).nom);
        assertEquals(-46, SocialDistance.contactos.get(0).evt);
    }

    @Test
    public void deviceNameBecomesTheAdaptersAndABlankOneIsIgnored() throws Exception {
        start();
        EditText name = app.findViewById(R.id.myName);
        name.setText("  Walker  ");
        pick(R.id.MenuBlueooth);
        assertEquals("Walker", adapter.getName());
        assertEquals("Walker", name.getText().toString());

        name.setText("   ");
        pick(R.id.MenuBlueooth);
        assertEquals("Walker", adapter.getName());
    }

    private ConsentStatus consentStatus() {
        final ConsentStatus[] status = new ConsentStatus[1];
        // requestConsentInfoUpdate calls the listener before it returns, so status[0] is filled in
        // when read; the array gives the anonymous listener something it can write to.
        ConsentInformation.getInstance(app).requestConsentInfoUpdate(new String[0], new ConsentInfoUpdateListener() {
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                status[0] = consentStatus;
            }

            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
        return status[0];
    }

    @Test
    public void consentScreenSetsAndSavesTheChoiceAndSetsUpBluetoothAgain() throws Exception {
        start();
        Legalitzam screen = open(R.id.MenuSecurity, Legalitzam.class);
        String link = app.getString(R.string.LEGAL_LINK);
        TextView shown = screen.findViewById(R.id.link);
        assertEquals(link, shown.getText().toString());
        assertEquals(link, ((Spanned) shown.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());
        Thread scan = SocialDistance.scanThread;
        // Cancelling saves legal as false, sets non-personalized consent and starts a new scan
        // thread, which is joined before the screen opens again.
        close(screen, R.id.cancel_button);
        assertFalse(prefs().getBoolean("legal", true));
        assertEquals(ConsentStatus.NON_PERSONALIZED, consentStatus());
        assertNotSame(scan, SocialDistance.scanThread);
        scanned();

        // Accepting saves legal as true and sets personalized consent.
        close(open(R.id.MenuSecurity, Legalitzam.class), R.id.accept_button);
        assertTrue(prefs().getBoolean("legal", false));
        assertEquals(ConsentStatus.PERSONALIZED, consentStatus());
        scanned();
    }

    @Test
    public void aboutScreenShowsTheVersionAndSharesTheStoreLink() throws Exception {
        start();
        Informam screen = open(R.id.MenuAbout, Informam.class);
        assertEquals("Proximity Alarm v1.0 FREE", text(screen, R.id.infoApp));
        assertEquals(app.getString(R.string.INFO_COMPARTEIX1) + "\r\n\r\n" + app.getString(R.string.INFO_COMPARTEIX2),
                text(screen, R.id.info));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Opening the screen alone is expected to copy the store link and load it in the web view.
        assertEquals(STORE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(STORE, shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl());
        close(screen, R.id.continue_button);
    }

    @Test
    public void debugScreenShowsItsLogs() throws Exception {
        start();
        Debugam screen = open(R.id.MenuDebug, Debugam.class);
        assertTrue(text(screen, R.id.info).contains("Inici App\n"));
        assertTrue(text(screen, R.id.info).contains("Usuari My phone\n"));
        close(screen, R.id.continue_button);
        // Continue leaves the result code as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void exitFinishesAndClosingStopsTheScanAndSaves() throws Exception {
        start();
        found("Bob", BOB, -60);
        pick(R.id.MenuExit);
        assertTrue(app.isFinishing());
        // After destroy, discovery is cancelled, a further end-of-discovery broadcast does not
        // restart it, no tick alarm is left and Bob's contact is saved.
        controller.pause().stop().destroy();
        assertFalse(adapter.isDiscovering());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(adapter.isDiscovering());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("Bob", app.devoldreDispositius(prefs().getString("contactes", "")).get(0).nom);
    }

    @Test
    public void proximityBandsAndTheContactThresholdFollowTheSensitivity() throws Exception {
        start();
        // menu item, RSSI, band shown, becomes a contact
        int[][] cases = {
            {R.id.MenuDistanciaMitja, -102, 65, 0}, {R.id.MenuDistanciaMitja, -95, 70, 0},
            {R.id.MenuDistanciaMitja, -88, 75, 0}, {R.id.MenuDistanciaMitja, -81, 80, 0},
            {R.id.MenuDistanciaMitja, -74, 85, 0}, {R.id.MenuDistanciaMitja, -68, 90, 0},
            {R.id.MenuDistanciaMitja, -67, 90, 1}, {R.id.MenuDistanciaMitja, -66, 95, 1},
            {R.id.MenuDistanciaAlta, -82, 90, 0}, {R.id.MenuDistanciaAlta, -81, 90, 1},
            {R.id.MenuDistanciaBaixa, -54, 90, 0}, {R.id.MenuDistanciaBaixa, -53, 90, 1},
        };
        for (int[] c : cases) {
            pick(c[0]);
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            // The list is emptied before each sighting so c[3] counts this case alone.
            SocialDistance.contactos = new ArrayList<SocialDistance.Contact>();
            found("Ana", ANA, c[1]);
            String at = "RSSI " + c[1];
            assertEquals(at, 1, shown(c[2]));
            assertEquals(at, c[3], SocialDistance.contactos.size());
        }
    }

    @Test
    public void contactCountGrowsOncePerWindowAndGoesStale() throws Exception {
        start();
        found("Bob", BOB, -60);
        // A second sighting in the same 5 s window does not raise the count.
        found("Bob", BOB, -60);
        assertEquals(1, SocialDistance.contactos.get(0).count);
        nextWindow();
        found("Bob", BOB, -60);
        assertEquals(2, SocialDistance.contactos.get(0).count);

        // no sighting for over 120 s after its window: a new entry starts
        SocialDistance.contactos.get(0).temps -= 131000;
        found("Bob", BOB, -60);
        assertEquals(2, SocialDistance.contactos.size());
        assertEquals(1, SocialDistance.contactos.get(1).count);

        // first seen on an earlier day, its window just ended: a new entry starts too
        SocialDistance.contactos = new ArrayList<SocialDistance.Contact>();
        // 17280 × 5 s = 86400 s, one day, so a contact first seen a day ago has a window ending
        // now; the sighting opens a second entry and leaves the old count at 17280.
        contact("Bob", BOB, 17280, System.currentTimeMillis() - 86400000L, false);
        found("Bob", BOB, -60);
        assertEquals(2, SocialDistance.contactos.size());
        assertEquals(17280, SocialDistance.contactos.get(0).count);
    }

    /** Six windows of one close device: S for the start sound, A for the alarm, N for the notification. */
    private String alerts(String name, String address) {
        StringBuilder heard = new StringBuilder();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        for (int window = 1; window <= 6; window++) {
            nextWindow();
            // Notifications are cancelled each window, so N marks only one posted during that
            // window.
            notifications().cancelAll();
            found(name, address, -60);
            heard.append(app.alarmaInicio.isPlaying() ? "S" : "");
            heard.append(app.alarma.isPlaying() ? "A" : "");
            heard.append(shadowOf(notifications()).size() == 1 ? "N" : "");
            heard.append(".");
        }
        return heard.toString();
    }

    @Test
    public void alertsComeAtMultiplesOfTheContactTimeAsSoundAndVibrationAllow() throws Exception {
        start();
        // Window 3 reaches 15 s and brings start sound, alarm and notification; window 6, at 30 s,
        // brings the alarm and notification again; the two toasts come from those windows.
        assertEquals("..SAN...AN.", alerts("Ana", ANA));
        assertEquals(2, ShadowToast.shownToastCount());
        pick(R.id.MenuVibration);
        // With vibration off, the start sound is no longer expected at 15 s; with sound off
        // instead, the start sound plays at 15 s but neither alarm nor notification does.
        assertEquals("..AN...AN.", alerts("Bob", BOB));
        pick(R.id.MenuVibration);
        pick(R.id.MenuSound);
        assertEquals("..S....", alerts("Carl", THIRD));
        assertEquals(6, ShadowToast.shownToastCount());
    }

    @Test
    public void savedContactsAreReadBackUpToALastGroupCutShort() throws Exception {
        // Each contact is stored as six fields: time, name, count, address, RSSI and a flag where
        // 1 means eliminat. The trailing Bob group has only three fields and is dropped.
        prefs().edit().putString("contactes", "1600000000000|Ana|3|" + ANA + "|-60|1|1600000005000|Bob|2").commit();
        start();
        assertEquals(1, SocialDistance.contactos.size());
        SocialDistance.Contact ana = SocialDistance.contactos.get(0);
        assertEquals("Ana", ana.nom);
        assertEquals(ANA, ana.direcci);
        assertEquals(3, ana.count);
        assertEquals(-60, ana.evt);
        assertEquals(1600000000000L, ana.temps);
        assertTrue(ana.eliminat);
    }

    @Test
    public void interstitialGapGrowsByTwoMinutesAndStartsOverAfterTheLongest() throws Exception {
        start();
        // The gap before an ad is index × 120000 ms. At index 3, 350000 ms is under 360000 and
        // nothing happens; 361000 shows the ad and moves to index 4.
        app.publicidadIndex = 3;
        app.ultimaPublicidad = System.currentTimeMillis() - 350000;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(3, app.publicidadIndex);
        app.ultimaPublicidad = System.currentTimeMillis() - 361000;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(4, app.publicidadIndex);
        assertFalse(app.interstitial.isLoaded());
        // The shown ad was unloaded, so the next end of discovery loads a new one.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(app.interstitial.isLoaded());

        app.publicidadIndex = 24;
        // Past the index-24 gap of 2880000 ms, the index starts over at 1.
        app.ultimaPublicidad = System.currentTimeMillis() - 24 * 120000 - 1000;
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(1, app.publicidadIndex);
    }
}
