/*
 * Runs a Bluetooth proximity screen. It repeats discovery, turns each found device's signal
 * strength into an icon on a set of image slots and a face, and records devices that stay in the
 * strongest band long enough as contacts, with a toast, a sound and a notification. On start it
 * loads saved settings and contacts from shared preferences and requests ad consent. Only then
 * does it call setupBluetooth, which asks for Bluetooth, registers discoveryReceiver and starts
 * ScanThread. ScanThread starts discovery and passes a 500 ms or 30 s delay to
 * RunTracing.scheduleAlarm; discoveryReceiver fills dispositivosCercas and calls updateDisplay,
 * which redraws the screen and calls contacto for strong signals. The static contactos list holds
 * both counted contacts and entries flagged eliminat that the receiver skips, and it is saved as
 * one pipe-separated string.
 */
package com.zenvolio.software.sd;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class SocialDistance extends Activity {

    /**
     * Gates both vibrar and the start sound alarmaInicio in contacto, and is persisted under key
     * "vibram"; it does not silence alarma, which salva controls.
     */
    public boolean vibracion = true;
    /**
     * When true, each contact milestone in contacto plays alarma and posts a notification;
     * persisted under key "alarma".
     */
    public boolean salva = true;

    public AdView mAdView;
    /**
     * Background alpha of the frame drawable, stepped by 20 on every redraw in ocultarTodosIconos;
     * alphaRetorn picks the direction, so the value swings between 30 and 250, inside the 0 to 255
     * range Drawable.setAlpha takes.
     */
    public int alpha = 30;

    public boolean alphaRetorn = true;
    /**
     * Loaded in onCreate and reloaded by showAd whenever it is not ready; only showAd shows it.
     */
    public InterstitialAd interstitial;
    /**
     * One request built in onCreate and reused for the banner and for every interstitial reload.
     */
    public AdRequest adpeticion;
    /**
     * Devices seen in the current discovery round, one entry per hardware address; replaced by an
     * empty list at each ScanThread run, at each discovery-finished broadcast and after the white
     * list screen returns, so updateDisplay draws only the current round.
     */
    public ArrayList<Contact> dispositivosCercas = new ArrayList<Contact>();


    /**
     * Static, so it outlives this activity instance; it holds devices counted by contacto and
     * entries with eliminat set, which discoveryReceiver skips. leerArchivosGuardados and the
     * contacts screen result each replace the whole list.
     */
    public static ArrayList<Contact> contactos = new ArrayList<Contact>();
    /**
     * Should stay a multiple of 5, because contacto counts in 5-second steps and compares
     * tiempoContacto/5 with count; every menu value is.
     */
    public static int tiempoContacto = 15; // Segons
    public int distanci = 1; //Distancia detecció 0 alta, 1 mitja, 2 baixa
    /**
     * Discoverable duration, in seconds, put into the discoverable request; onCreate sets it to
     * 3600 from Android N up, otherwise it stays 0.
     */
    public int tiempoVisible = 0;
    /**
     * True between onPause and onResume; while set, vibrar does nothing and showAd neither shows
     * nor reloads.
     */
    public boolean enPausa = false;

    /**
     * Time of the first found-device event in the current discovery, or 0 before one arrives;
     * discoveryReceiver measures later events against it to cut a discovery after tiempoContacto
     * seconds.
     */
    public long ultimaBusqueda = 0;
    /**
     * Start of the current interstitial wait, first set when the activity object is created, so
     * the first interstitial needs at least two minutes.
     */
    public long ultimaPublicidad = System.currentTimeMillis();
    /**
     * Multiplier on the two-minute interstitial wait; it runs from 1 to 24 and then restarts at 1.
     */
    public int publicidadIndex = 1;

    /**
     * Static and overwritten on each setupBluetooth call, so it holds the last started ScanThread.
     */
    public static ScanThread scanThread;

    public BluetoothAdapter bluetoothAdapter;

    /**
     * Created but not acquired by setupBluetooth; each ScanThread run acquires it only when it is
     * free, and releases it before ending.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Bluetooth name shown in the myName field and in the careto tooltip; setupBluetooth reads it
     * from the adapter and the MenuBlueooth item changes it.
     */
    public String nombre = "Me";

    /**
     * alarma sounds at each contact milestone when salva is set; alarmaInicio plays when a device
     * becomes a contact and vibracion is set. onDestroy releases both.
     */
    public MediaPlayer alarma;
    public MediaPlayer alarmaInicio;


    /**
     * Kept so the consent screen result under request code 13 can set the ad consent status
     * directly.
     */
    public ConsentInformation consentInformation;

    /**
     * Seven groups of slots, sized 10, 9, 8, 7, 6, 6 and 5. updateDisplay hides all of them, then
     * shows one slot per device in the group for its signal band, and each group has a fixed
     * fallback slot for when the random pick is taken.
     */
    public ImageView icono65_1;
    public ImageView icono65_2;
    public ImageView icono65_3;
    public ImageView icono65_4;
    public ImageView icono65_5;
    public ImageView icono65_6;
    public ImageView icono65_7;
    public ImageView icono65_8;
    public ImageView icono65_9;
    public ImageView icono65_10;

    public ImageView icono70_1;
    public ImageView icono70_2;
    public ImageView icono70_3;
    public ImageView icono70_4;
    public ImageView icono70_5;
    public ImageView icono70_6;
    public ImageView icono70_7;
    public ImageView icono70_8;
    public ImageView icono70_9;

    public ImageView icono75_1;
    public ImageView icono75_2;
    public ImageView icono75_3;
    public ImageView icono75_4;
    public ImageView icono75_5;
    public ImageView icono75_6;
    public ImageView icono75_7;
    public ImageView icono75_8;

    public ImageView icono80_1;
    public ImageView icono80_2;
    public ImageView icono80_3;
    public ImageView icono80_4;
    public ImageView icono80_5;
    public ImageView icono80_6;
    public ImageView icono80_7;

    public ImageView icono85_1;
    public ImageView icono85_2;
    public ImageView icono85_3;
    public ImageView icono85_4;
    public ImageView icono85_5;
    public ImageView icono85_6;

    public ImageView icono90_1;
    public ImageView icono90_2;
    public ImageView icono90_3;
    public ImageView icono90_4;
    public ImageView icono90_5;
    public ImageView icono90_6;

    public ImageView icono95_1;
    public ImageView icono95_2;

    public ImageView icono95_3;
    public ImageView icono95_4;
    public ImageView icono95_5;

    /**
     * info shows the device count and social the name of the device with the highest adjusted
     * signal; onCreate disables both, and updateDisplay recolours them.
     */
    public TextView info;
    public TextView social;

    /**
     * Background drawable of the main frame view; ocultarTodosIconos pulses its alpha.
     */
    public Drawable frame;
    /**
     * Face view whose background updateDisplay swaps by the strongest signal; its tooltip carries
     * nombre.
     */
    public ImageView careto;

    /**
     * Request code for the discoverable prompt; makeDiscoverable closes any earlier prompt opened
     * with it before starting a new one.
     */
    private static final int REQUEST_ENABLE_DISCOVERABLE = 1;

    /**
     * Repeat count and text set by showToast and read when its UI-thread runnable runs.
     */
    public int toastRep;
    public String toastMissat;

    /**
     * Consent choice persisted under "legal"; it maps to PERSONALIZED or NON_PERSONALIZED ad
     * consent and is set from the Legalitzam result.
     */
    public boolean consentimiento = true;

    /**
     * In-memory log text, one entry per line; it is static, so it survives activity recreation,
     * and it is handed whole to the Debugam screen.
     */
    public static String logs = "";

    /**
     * Appends one line to logs; called throughout the activity to trace startup, scanning,
     * contacts and ads.
     */
    public static void log(String cad) {
        logs += cad + "\n";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proximity);
        log("Inici App");

        // From Android N the discoverable request asks for an hour; below N the duration stays at
        // its initial 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tiempoVisible = (60 * 60); // Intent espera segundos permanecer discoverable
        }

        info = findViewById(R.id.info);
        info.setEnabled(false);
        social = findViewById(R.id.social);
        social.setEnabled(false);

        // Every slot must be looked up here, because ocultarTodosIconos and the show methods use
        // these fields without null checks.
        icono65_1 = findViewById(R.id.id_65_1);
        icono65_2 = findViewById(R.id.id_65_2);
        icono65_3 = findViewById(R.id.id_65_3);
        icono65_4 = findViewById(R.id.id_65_4);
        icono65_5 = findViewById(R.id.id_65_5);
        icono65_6 = findViewById(R.id.id_65_6);
        icono65_7 = findViewById(R.id.id_65_7);
        icono65_8 = findViewById(R.id.id_65_8);
        icono65_9 = findViewById(R.id.id_65_9);
        icono65_10 = findViewById(R.id.id_65_10);

        icono70_1 = findViewById(R.id.id_70_1);
        icono70_2 = findViewById(R.id.id_70_2);
        icono70_3 = findViewById(R.id.id_70_3);
        icono70_4 = findViewById(R.id.id_70_4);
        icono70_5 = findViewById(R.id.id_70_5);
        icono70_6 = findViewById(R.id.id_70_6);
        icono70_7 = findViewById(R.id.id_70_7);
        icono70_8 = findViewById(R.id.id_70_8);
        icono70_9 = findViewById(R.id.id_70_9);

        icono75_1 = findViewById(R.id.id_75_1);
        icono75_2 = findViewById(R.id.id_75_2);
        icono75_3 = findViewById(R.id.id_75_3);
        icono75_4 = findViewById(R.id.id_75_4);
        icono75_5 = findViewById(R.id.id_75_5);
        icono75_6 = findViewById(R.id.id_75_6);
        icono75_7 = findViewById(R.id.id_75_7);
        icono75_8 = findViewById(R.id.id_75_8);

        icono80_1 = findViewById(R.id.id_80_1);
        icono80_2 = findViewById(R.id.id_80_2);
        icono80_3 = findViewById(R.id.id_80_3);
        icono80_4 = findViewById(R.id.id_80_4);
        icono80_5 = findViewById(R.id.id_80_5);
        icono80_6 = findViewById(R.id.id_80_6);
        icono80_7 = findViewById(R.id.id_80_7);

        icono85_1 = findViewById(R.id.id_85_1);
        icono85_2 = findViewById(R.id.id_85_2);
        icono85_3 = findViewById(R.id.id_85_3);
        icono85_4 = findViewById(R.id.id_85_4);
        icono85_5 = findViewById(R.id.id_85_5);
        icono85_6 = findViewById(R.id.id_85_6);

        icono90_1 = findViewById(R.id.id_90_1);
        icono90_2 = findViewById(R.id.id_90_2);
        icono90_3 = findViewById(R.id.id_90_3);
        icono90_4 = findViewById(R.id.id_90_4);
        icono90_5 = findViewById(R.id.id_90_5);
        icono90_6 = findViewById(R.id.id_90_6);

        icono95_1 = findViewById(R.id.id_95_1);
        icono95_2 = findViewById(R.id.id_95_2);

        icono95_3 = findViewById(R.id.id_95_3);
        icono95_4 = findViewById(R.id.id_95_4);
        icono95_5 = findViewById(R.id.id_95_5);

        // Only the background drawable is kept; its alpha changes on every redraw.
        View mainView = findViewById(R.id.frame);
        frame = mainView.getBackground();

        careto =  findViewById(R.id.careto);

        // Network extra passed to the AdMob adapter with a maximum content rating; the request
        // built from it serves both the banner and the interstitial.
        String etiqueta = "max_ad_content_rating";
        String valor = "MA";

        Bundle extras = new Bundle();
        extras.putString(etiqueta, valor);

        AdRequest.Builder builderAnuncio = new AdRequest.Builder();

        builderAnuncio.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        adpeticion = builderAnuncio.build();

        FrameLayout anuncioContenedor = (FrameLayout) findViewById(R.id.ad_view_container);

        // The banner is created in code and added to the container, and its size is set before
        // loadAd is called.
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");

        anuncioContenedor.addView(mAdView);

        AdSize adSize = getAdSize();

        // Establezca el tamaño del anuncio
        mAdView.setAdSize(adSize);

        // The interstitial is loaded here; showAd shows it later, once a wait has passed.
        interstitial = new InterstitialAd(SocialDistance.this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000002");

        mAdView.loadAd(adpeticion);
        // Cargue con una nueva petición
        interstitial.loadAd(adpeticion);

        // Settings are read before the sounds and the consent step, so setupBluetooth and the
        // first redraw see the saved sensitivity, contact time and contactos.
        leerArchivosGuardados();

        alarma = MediaPlayer.create(this, R.raw.alarm);
        alarmaInicio = MediaPlayer.create(this, R.raw.alarmon);

        // Bluetooth setup starts only from the consent callbacks, so nothing scans until the
        // consent request has answered or failed.
        comprobarConsentimiento();
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for an anchored adaptive
     * banner; for example, 1080 px at density 2.625 gives 411 dp after the cast truncates 411.43.
     */
    public final AdSize getAdSize() {
        // Determine el ancho de pantalla de la pantalla en pixeles
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

        return  adSize;
    }

    /**
     * Asks for updated consent info for the publisher id. Both the success and the failure
     * callback go on to setupBluetooth, so scanning starts either way.
     */
    public final void comprobarConsentimiento() {

        consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The consentStatus argument is not used; the saved consentimiento choice decides
                // between personalized and non-personalized.
                if(consentimiento) {
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                } else {
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                }
                setupBluetooth();
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // El consentimiento de los usuarios no se ha revisado correctamente.
                setupBluetooth();
            }
        });

    }

    /**
     * When fine location is not granted, returns false after asking for it, so ScanThread skips
     * discovery on that run. Otherwise, whenever the adapter is not already connectable and
     * discoverable, it asks the user to make the device discoverable for tiempoVisible seconds,
     * and returns true whether or not the prompt was shown.
     */
    public final boolean makeDiscoverable() {

        if(!checkLocationPermission()) { return false; }

        if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, tiempoVisible);
            // Closes a prompt left open by an earlier run before opening a new one, so repeated
            // ScanThread runs do not stack prompts.
            finishActivity(REQUEST_ENABLE_DISCOVERABLE);
            startActivityForResult(discoverableIntent,REQUEST_ENABLE_DISCOVERABLE);
            log("Intent bluetooth " + tiempoVisible);
        }
        return true;

    }

    /**
     * Reads settings from the private preferences file named after this class plus "conf". Keys
     * and defaults must match guardarArchivosGuardados, and the defaults equal the field
     * initialisers; a missing contact string becomes an empty list.
     */
    public final void leerArchivosGuardados() {
        log("loadConfig");
        SharedPreferences prefs = getSharedPreferences(
                this.getClass().getName() + "conf", Context.MODE_PRIVATE);

        vibracion = prefs.getBoolean("vibram",true);
        salva = prefs.getBoolean("alarma",true);
        consentimiento = prefs.getBoolean("legal",true);
        distanci = prefs.getInt("distancia",1);
        tiempoContacto = prefs.getInt("temps",15);

        String contactosStr = prefs.getString("contactes","");

        contactos = devoldreDispositius(contactosStr);
    }

    /**
     * Writes the same keys that leerArchivosGuardados reads, plus contactos flattened by
     * serializeDispositives.
     */
    public final void guardarArchivosGuardados() {
        log("saveConfig");
        SharedPreferences prefs = getSharedPreferences(
                this.getClass().getName() + "conf", Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEdit = prefs.edit();

        prefsEdit.putBoolean("vibram",vibracion);
        prefsEdit.putBoolean("alarma",salva);
        prefsEdit.putBoolean("legal",consentimiento);
        prefsEdit.putInt("distancia",distanci);
        prefsEdit.putInt("temps",tiempoContacto);

        prefsEdit.putString("contactes",serializeDispositives(contactos));

        // apply queues the write in the background; the following commit writes synchronously and
        // returns only when it is done.
        prefsEdit.apply();
        prefsEdit.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Rebuilds the check marks from the fields each time the menu opens, so they follow values
     * loaded from preferences; a tiempoContacto other than 5, 15, 30, 60, 300 or 900 leaves every
     * time item unchecked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.MenuDistanciaAlta).setChecked(distanci == 0);
        menu.findItem(R.id.MenuDistanciaMitja).setChecked(distanci == 1);
        menu.findItem(R.id.MenuDistanciaBaixa).setChecked(distanci == 2);
        menu.findItem(R.id.MenuTemps5s).setChecked(tiempoContacto == 5);
        menu.findItem(R.id.MenuTemps15s).setChecked(tiempoContacto == 15);
        menu.findItem(R.id.MenuTemps30s).setChecked(tiempoContacto == 30);
        menu.findItem(R.id.MenuTemps60s).setChecked(tiempoContacto == 60);
        menu.findItem(R.id.MenuTemps5m).setChecked(tiempoContacto == 300);
        menu.findItem(R.id.MenuTemps15m).setChecked(tiempoContacto == 900);
        menu.findItem(R.id.MenuVibration).setChecked(vibracion);
        menu.findItem(R.id.MenuSound).setChecked(salva);
        menu.findItem(R.id.MenuSecurity).setChecked(consentimiento);
        return true;
    }

    /**
     * Every item first gets a 100 ms vibration, subject to vibrar's checks. Setting items break
     * out of the switch and reach guardarArchivosGuardados; items that open a screen, exit or
     * rename return early without saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        vibrar(100);
        switch (id) {
            case R.id.MenuWhiteList: {
                Intent i = new Intent(this, WhiteList.class);
                // On return from the white list screen, onActivityResult saves contactos and
                // clears the round's device list under request code 4.
                startActivityForResult(i, 4);
                return true;
            }
            case R.id.MenuExit:
                exitApp();
                return true;
            case R.id.MenuAbout: {
                Intent i = new Intent(getApplicationContext(), Informam.class);
                startActivityForResult(i, 5);
            }
            return true;
            case R.id.MenuDebug: {
                Intent i = new Intent(getApplicationContext(), Debugam.class);
                // Hands the whole log text to the debug screen as the LOGS extra.
                i.putExtra("LOGS", logs);
                startActivityForResult(i, 6);
            }
            return true;
            case R.id.MenuAgenda:
                openContacts();
                return true;
            case R.id.MenuDistanciaAlta:
                item.setChecked(true);
                distanci = 0;
                break;
            case R.id.MenuDistanciaMitja:
                item.setChecked(true);
                distanci = 1;
                break;
            case R.id.MenuDistanciaBaixa:
                item.setChecked(true);
                distanci = 2;
                break;
            case R.id.MenuSound:
                // Sound and vibration toggle from the item's own check state, which
                // onPrepareOptionsMenu set from the field.
                item.setChecked(!item.isChecked());
                salva = item.isChecked();
                break;
            case R.id.MenuVibration:
                item.setChecked(!item.isChecked());
                vibracion = item.isChecked();
                break;
            case R.id.MenuTemps5s:
                item.setChecked(true);
                tiempoContacto = 5;
                break;
            case R.id.MenuTemps15s:
                item.setChecked(true);
                tiempoContacto = 15;
                break;
            case R.id.MenuTemps30s:
                item.setChecked(true);
                tiempoContacto = 30;
                break;
            case R.id.MenuTemps60s:
                item.setChecked(true);
                tiempoContacto = 60;
                break;
            case R.id.MenuTemps5m:
                item.setChecked(true);
                tiempoContacto = 300;
                break;
            case R.id.MenuTemps15m:
                item.setChecked(true);
                tiempoContacto = 900;
                break;
            case R.id.MenuSecurity:
                // The check mark keeps the current value; the real change happens when Legalitzam
                // returns under request code 13.
                item.setChecked(consentimiento);
                requerirAcceptacion();
                return true;
            case R.id.MenuBlueooth: {
                // Comprobar que el nombre no está vacío
                EditText name = (EditText) SocialDistance.this.findViewById(R.id.myName);
                try {
                    // A blank or whitespace-only name is ignored; otherwise the trimmed text
                    // becomes the adapter name. Exceptions, such as bluetoothAdapter still being
                    // null when setup stopped early, are swallowed, and the item still counts as
                    // handled.
                    String t = name.getText().toString().trim();
                    if (t.equals("")) {
                        return true;
                    } else {
                        nombre = t;
                        name.setText(t);
                        bluetoothAdapter.setName(nombre);

                        // setTooltipText exists only from API 26, hence the version check here and
                        // at every tooltip below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            careto.setTooltipText(nombre);
                        }
                    }
                } catch (Exception e) {
                }
                return true;
            }
            default:
                return true;
        }
        // Reached only by the setting cases above that break out of the switch.
        guardarArchivosGuardados();
        return true;
    }

    /**
     * Vibrates for tiempo ms only when vibration is enabled and the activity is in the foreground;
     * if no vibrator service is returned, nothing happens.
     */
    public final void vibrar(int tiempo) {
        if(vibracion && ( ! enPausa)) {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if(v!=null) v.vibrate(tiempo);
        }
    }

    public final void openContacts() {
        Intent i = new Intent(this, Contactes.class);
        startActivityForResult(i, 3);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops vibration and ad display while the activity is not in the foreground.
        enPausa = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        enPausa = false;
        // Each return to the foreground is a chance to show or reload an interstitial.
        showAd();
    }

    /**
     * Request codes: 0 is Bluetooth enable, 3 is contacts, 4 is whitelist, 5 is about and 13 is
     * consent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refused Bluetooth prompt shows the message three times and stops; acceptance runs
        // setupBluetooth again, which now passes the enabled check and starts scanning.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                showToast(getString(R.string.MISSATGE_BLUETOOTH),3);
            } else {
                setupBluetooth();
            }
        }

        // After the contacts screen returns OK, only entries flagged eliminat are kept, so counted
        // contacts are dropped while the flagged entries that hide devices stay. Nothing is saved
        // here; the change reaches preferences with the next save, at the latest in onDestroy.
        if(requestCode == 3) {
            log("Consulta de contactes");
            if(resultCode == RESULT_OK) {
                ArrayList<Contact> sc = new ArrayList<Contact>();
                try {
                for(int i = 0; i < contactos.size(); i++) {
                    if(contactos.get(i).eliminat) {
                        sc.add(contactos.get(i));
                    }
                }
                } catch (Exception e) { }

                contactos = sc;

                log("Eliminar contactes");
            }
        }

        // On return from the white list screen, contactos is saved whatever the result code, and
        // the round's list is emptied for the next redraw.
        if(requestCode == 4) {
            guardarArchivosGuardados();
            log("Llista blanca");
            dispositivosCercas = new ArrayList<Contact>();
        }

        // Any result other than RESULT_OK, including going back, means no consent. The choice is
        // saved and applied to the ad consent status, and Bluetooth setup runs again.
        if(requestCode == 13) {
            consentimiento = resultCode == RESULT_OK;

            guardarArchivosGuardados();
            if(consentimiento) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            } else {
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }

            setupBluetooth();

        }
    }

    /**
     * Request code for the Bluetooth enable prompt, matched first in onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 0;

    /**
     * Shows the message veces times as long toasts. The Thread object is used only as a Runnable
     * and never started, so its run executes on the UI thread. Callers on any thread can therefore
     * use this method, and the text and count travel through fields that are read when the
     * runnable runs.
     */
    public final void showToast(final String t, final int veces) {
        toastMissat = t;
        toastRep = veces;
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {

                for(int i = 0; i < toastRep; i++) {
                    Toast.makeText(getApplicationContext(),toastMissat,Toast.LENGTH_LONG).show();
                }

            }
        }));
    }

    /**
     * Reached after consent, after the Bluetooth prompt succeeds and after the consent screen
     * returns. It needs an adapter that is present and enabled; if Bluetooth is off it asks and
     * returns, and onActivityResult calls it again. It then registers discoveryReceiver, shows the
     * adapter name, prepares the wake lock, starts one ScanThread run, creates the notification
     * channel and draws an initial screen.
     */
    public final void setupBluetooth() {
        // The result is ignored here; the call only brings up the permission prompt early, and
        // makeDiscoverable checks again before each discovery.
        checkLocationPermission();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // When the device has no Bluetooth adapter, getAdapter gives null and there is nothing to
        // scan with.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return;

        // Pedir que se active el Bluetooth si está apagado
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        // Regstra receptores de Bluetooth
        registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        //Obtenir el nom del dispositiu i afegir el nom a la interficie
        nombre = bluetoothAdapter.getName();
        EditText name = (EditText) SocialDistance.this.findViewById(R.id.myName);
        name.setText(nombre);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            careto.setTooltipText(nombre);
        }

        log("Usuari " + nombre);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        wakeLock = null;

        if(powerManager != null) {
            int wFlag;

            // Above Android P a partial lock keeps only the CPU running; at P and below, a dim
            // screen lock is used that also turns the screen on when acquired.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                wFlag = PowerManager.PARTIAL_WAKE_LOCK;
            } else {
                wFlag = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK;
            }
            wakeLock = powerManager.newWakeLock(wFlag, "ProximityAlarm:tracing");
        }

        // One run per call; the thread itself passes the delay for its next run to
        // RunTracing.scheduleAlarm.
        scanThread = new ScanThread();
        scanThread.start();

        createNotificationChannel2();
        // Draws the screen once from the current device list, before any discovery broadcast
        // arrives.
        updateDisplay();
    }

    /**
     * The channel id, name and description all come from R.string.APLICATIU; sendNotification
     * builds with the same id, so the two must stay in step.
     */
    public final void createNotificationChannel2() {

        // Crear el canal de las notificaciones, sólo si la API supera a la 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.APLICATIU);
            String description = getString(R.string.APLICATIU);
            String id = getString(R.string.APLICATIU);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            // Registrar el canal con el sistema; ya no se puede cambiar
            // de importancia e IU después
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A single pass: it clears the round's list, holds the wake lock, starts discovery if allowed
     * and idle, then passes RunTracing.scheduleAlarm the delay for the next pass. The finally
     * block schedules and releases even when the setup steps throw.
     */
    public class ScanThread extends Thread {

        @Override
        public void run() {
            // Default delay of 500 ms, used when discovery is not running at the end of the pass,
            // for example when location permission was missing.
            int tiempo = 500;
            PowerManager.WakeLock bloqueo = null;

            try {
                dispositivosCercas = new ArrayList<Contact>();
                // The isHeld check stops this lock, which is reference counted by default, from
                // being acquired twice by overlapping ticks. Only the tick that acquired it
                // releases it.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    bloqueo = wakeLock;
                    bloqueo.acquire();
                }

                // ultimaBusqueda is reset so the receiver's timer starts from the first device
                // found in this discovery.
                if(makeDiscoverable()) {
                    if (!bluetoothAdapter.isDiscovering()) {
                        ultimaBusqueda = 0;
                        bluetoothAdapter.startDiscovery();
                        log("Inicio Scanner");
                    }
                }

            } finally {
                // bluetoothAdapter is non-null here because setupBluetooth starts the thread only
                // after its null check.
                if(bluetoothAdapter.isDiscovering()) {
                    tiempo = 5000 * 6; // 30 segons
                }

                RunTracing.scheduleAlarm(getApplicationContext(), tiempo);
                log("Interval " + tiempo);

                if (bloqueo != null) {
                    bloqueo.release();
                }
            }
        }
    }

    /**
     * Finishes this activity and all activities below it in the task; the activity's onDestroy
     * then stops discovery and saves.
     */
    public final void exitApp() {
        finishAffinity();
        finish();
    }


    /**
     * Opens the consent screen; its result arrives in onActivityResult under request code 13.
     */
    public final void requerirAcceptacion() {

        log("Consent?");
        Intent i = new Intent(getApplicationContext(), Legalitzam.class);
        startActivityForResult(i, 13);
    }

    /**
     * Discovery is stopped, the receiver is unregistered and the repeating alarm is cancelled
     * before saving, so no scan tick or discovery event runs after the activity is gone. The
     * receiver is not registered when setup never got past the enable request. The sounds are
     * released last.
     */
    @Override
    public void onDestroy() {
        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
        try {
            unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException e) {
        }
        RunTracing.cancelAlarm(getApplicationContext());
        guardarArchivosGuardados();
        if (alarma != null) alarma.release();
        if (alarmaInicio != null) alarmaInicio.release();
        super.onDestroy();
    }

    /**
     * Handles each found device and the end of each discovery on the main thread, feeding
     * dispositivosCercas and redrawing.
     */
    public BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Je veux obtenir le périphérique de l'objet suivant
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();

                // Devices without a name are not listed, but they still count toward the discovery
                // timer and still trigger the redraw below.
                if(name != null) {
                    String deviceHardwareAddress = device.getAddress();

                    // registrar la señal del progeso / RSSI
                    short intensid =
                            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    // prox is the RSSI plus 10, then shifted by 14 for the sensitivity. For an
                    // RSSI of -80, medium gives -70, high gives -56 and low gives -84. A missing
                    // RSSI defaults to Short.MIN_VALUE, which gives -32758 at medium and lands in
                    // the lowest band.
                    int prox = intensid + 10;

                    if(distanci == 0) { // Sensibilidad alta
                        prox = prox + 14;
                    } else if(distanci == 2) {
                        prox = prox - 14; // Sensibilidad baja
                    }

                    // Detectar si el dispositivo está en la lista de blanca
                    boolean nojaConsultat = false;
                    try {
                        for (int i = 0; i < contactos.size(); i++) {
                            if (deviceHardwareAddress.equals(contactos.get(i).direcci)) {
                                if (contactos.get(i).eliminat) {
                                    nojaConsultat = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (!nojaConsultat) {

                        //Revisar si ya tenemos el dispositivo en nuestra lista

                        boolean jaConsultat = false;

                        try {
                            for (Contact c : dispositivosCercas) {
                                if(deviceHardwareAddress.equals(c.direcci)) {
                                    c.evt=prox;
                                    jaConsultat=true;
                                    break;
                                }
                            }
                        }catch (Exception e) { }

                        if(!jaConsultat) {
                            // New entries start with count 1 and the current time; from this list
                            // only nom, direcci and evt are read later.
                            Contact c = new Contact(name,deviceHardwareAddress,prox,1,
                                    System.currentTimeMillis(),false);
                            dispositivosCercas.add(c);
                            log(name + " at " + prox);
                        }
                    }
                }

                // The first found event starts the timer; a later event more than tiempoContacto
                // seconds after it cancels discovery, and the finished branch below then restarts
                // it with a fresh list. With 15 s, an event 16 s after the first one cancels.
                if(ultimaBusqueda == 0) {
                    ultimaBusqueda = System.currentTimeMillis();
                } else {
                    long ahora = System.currentTimeMillis();
                    if (ahora > ultimaBusqueda + (tiempoContacto * 1000)) {
                        bluetoothAdapter.cancelDiscovery();
                        ultimaBusqueda = System.currentTimeMillis();
                        log("Adaptar scan...");
                    }
                }

                // Redraws after every found event, so the screen follows signal changes within a
                // round.
                updateDisplay();

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends, by cancel or on its own, the next round starts at once with
                // an empty list and a reset timer.
                ultimaBusqueda = 0;
                log("Scan...");
                dispositivosCercas = new ArrayList<Contact>();
                bluetoothAdapter.startDiscovery();

                // Each discovery end is also a chance for showAd to show or reload an
                // interstitial.
                showAd();
            }

        }
    };

    /**
     * Hides all slots, then places each device of the round in the group for its prox band, bands
     * running from lowest to highest, where a higher value is a stronger signal. The strongest
     * device names the social label and sets the face and text colour. Devices at -57 or above go
     * to contacto, and those above -57 also cause a 200 ms vibration.
     */
    public final void updateDisplay() {
        ocultarTodosIconos();
        // nivell tracks the highest prox seen; it starts at -200, so an empty round leaves it
        // there and shows the first face band.
        int nivell = -200;

        for(int i = 0; i < dispositivosCercas.size(); i++) {
            String name = dispositivosCercas.get(i).nom;
            int prox = dispositivosCercas.get(i).evt;

            // Example: prox -70 fails every test down to <= -64 and goes to mostrarIconoMuyLejano;
            // prox -57 goes to mostrarIconoLejano; prox -50 goes to showFarthestIcon.
            if( prox <= -92) {
                mostrarIconoMuyProximo(name);
            } else if(prox <= -85) {
                mostrarIconoProximo(name);
            } else if(prox <= -78) {
                mostrarIconoNormal(name);
            } else if(prox <= -71) {
                mostrarIconoLejos(name);
            } else if(prox <= -64) {
                mostrarIconoMuyLejano(name);
            } else if(prox <= -57) {
                mostrarIconoLejano(name);
            } else {

                showFarthestIcon(name);
                vibrar(200);
            }

            // With >= the later of two equal devices takes the label; a device below -200 never
            // names it.
            if(prox >= nivell) {
                social.setText(name);
                nivell = prox;
            }

            // The -57 boundary is inclusive here but not in the icon chain, so a device at exactly
            // -57 is counted as a contact without vibrating.
            if(prox >= -57) {
                contacto(dispositivosCercas.get(i));

            }
        }

        info.setText(dispositivosCercas.size() + " " + getString(R.string.MISSATGE_NEAR));

        int color;

        // Face bands are -85 and below, -84 to -71, -70 to -57, and above -57, each with its own
        // colour for both labels.
        if(nivell <= -85) {
            color = Color.parseColor("#FF6600CC");
            careto.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_very_satisfied));
            info.setTextColor(color);
            social.setTextColor(color);
        } else if(nivell <= -71) {
            color = Color.parseColor("#FF009900");
            careto.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_satisfied));
            info.setTextColor(color);
            social.setTextColor(color);
        } else if(nivell <= -57) {
            color = Color.parseColor("#FFFF8000");
            careto.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_dissatisfied));
            info.setTextColor(color);
            social.setTextColor(color);
        } else {
            color = Color.parseColor("#FFCC0000");
            careto.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_very_dissatisfied));
            info.setTextColor(color);
            social.setTextColor(color);
        }

    }

    /**
     * Advances the frame's pulsing alpha and hides every slot; this must run before the show
     * methods, which treat a still-visible slot as taken. Starting from 30 and rising, the alpha
     * goes 50, 70 and so on to 250, then turns and falls 230 down to 30, then turns again.
     */
    public final void ocultarTodosIconos() {

        if(alphaRetorn) {
            alpha = alpha + 20;
        } else {
            alpha = alpha - 20;
        }

        if(alpha < 50) {
            alphaRetorn = true;
        } else if(alpha > 230) {
            alphaRetorn = false;
        }

        frame.setAlpha(alpha);

        icono65_1.setVisibility(View.INVISIBLE);
        icono65_2.setVisibility(View.INVISIBLE);
        icono65_3.setVisibility(View.INVISIBLE);
        icono65_4.setVisibility(View.INVISIBLE);
        icono65_5.setVisibility(View.INVISIBLE);
        icono65_6.setVisibility(View.INVISIBLE);
        icono65_7.setVisibility(View.INVISIBLE);
        icono65_8.setVisibility(View.INVISIBLE);
        icono65_9.setVisibility(View.INVISIBLE);
        icono65_10.setVisibility(View.INVISIBLE);

        icono70_1.setVisibility(View.INVISIBLE);
        icono70_2.setVisibility(View.INVISIBLE);
        icono70_3.setVisibility(View.INVISIBLE);
        icono70_4.setVisibility(View.INVISIBLE);
        icono70_5.setVisibility(View.INVISIBLE);
        icono70_6.setVisibility(View.INVISIBLE);
        icono70_7.setVisibility(View.INVISIBLE);
        icono70_8.setVisibility(View.INVISIBLE);
        icono70_9.setVisibility(View.INVISIBLE);

        icono75_1.setVisibility(View.INVISIBLE);
        icono75_2.setVisibility(View.INVISIBLE);
        icono75_3.setVisibility(View.INVISIBLE);
        icono75_4.setVisibility(View.INVISIBLE);
        icono75_5.setVisibility(View.INVISIBLE);
        icono75_6.setVisibility(View.INVISIBLE);
        icono75_7.setVisibility(View.INVISIBLE);
        icono75_8.setVisibility(View.INVISIBLE);

        icono80_1.setVisibility(View.INVISIBLE);
        icono80_2.setVisibility(View.INVISIBLE);
        icono80_3.setVisibility(View.INVISIBLE);
        icono80_4.setVisibility(View.INVISIBLE);
        icono80_5.setVisibility(View.INVISIBLE);
        icono80_6.setVisibility(View.INVISIBLE);
        icono80_7.setVisibility(View.INVISIBLE);

        icono85_1.setVisibility(View.INVISIBLE);
        icono85_2.setVisibility(View.INVISIBLE);
        icono85_3.setVisibility(View.INVISIBLE);
        icono85_4.setVisibility(View.INVISIBLE);
        icono85_5.setVisibility(View.INVISIBLE);
        icono85_6.setVisibility(View.INVISIBLE);

        icono90_1.setVisibility(View.INVISIBLE);
        icono90_2.setVisibility(View.INVISIBLE);
        icono90_3.setVisibility(View.INVISIBLE);
        icono90_4.setVisibility(View.INVISIBLE);
        icono90_5.setVisibility(View.INVISIBLE);
        icono90_6.setVisibility(View.INVISIBLE);

        icono95_1.setVisibility(View.INVISIBLE);
        icono95_2.setVisibility(View.INVISIBLE);
        icono95_3.setVisibility(View.INVISIBLE);
        icono95_4.setVisibility(View.INVISIBLE);
        icono95_5.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns a value from 1 to maximo inclusive; maximo must be positive or nextInt throws. A new
     * Random is created on each call.
     */
    public final int random(int maximo) {
        Random r = new Random();
        return r.nextInt(maximo) + 1;
    }

    // Si la posición elegida ya está ocupada se muestra el icono central del grupo
    public final void showFarthestIcon(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(5);

        switch (r) {
            case 1:
                if(icono95_1.getVisibility() != View.VISIBLE) {
                    icono95_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono95_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono95_2.getVisibility() != View.VISIBLE) {
                    icono95_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono95_2.setTooltipText(name);
                }
                break;
            // Slot 3 is the fallback, so it is shown without a check and may stand for several
            // devices, the last name winning its tooltip.
            case 3:
                icono95_3.setVisibility(View.VISIBLE);

                if(API >= Build.VERSION_CODES.O) {
                    icono95_3.setTooltipText(name);
                }
                afegir = false;
                break;
            case 4:
                if(icono95_4.getVisibility() != View.VISIBLE) {
                    icono95_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono95_4.setTooltipText(name);
                }
                break;
            case 5:
                if(icono95_5.getVisibility() != View.VISIBLE) {
                    icono95_5.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono95_5.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono95_3.setVisibility(View.VISIBLE);

            if(API >= Build.VERSION_CODES.O) {
                icono95_3.setTooltipText(name);
            }
        }
    }

    /**
     * Same scheme for prox from -63 to -57, with six slots and slot 3 as the fallback. Example:
     * two devices both draw slot 2; the second finds it visible, keeps afegir true and is shown in
     * slot 3, but slot 2's tooltip already names it.
     */
    public final void mostrarIconoLejano(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(6);

        switch (r) {
            case 1:
                if(icono90_1.getVisibility() != View.VISIBLE) {
                    icono90_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono90_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono90_2.getVisibility() != View.VISIBLE) {
                    icono90_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono90_2.setTooltipText(name);
                }
                break;
            case 3:
                icono90_3.setVisibility(View.VISIBLE);
                if(API >= Build.VERSION_CODES.O) {
                    icono90_3.setTooltipText(name);
                }
                afegir = false;
                break;
            case 4:
                if(icono90_4.getVisibility() != View.VISIBLE) {
                    icono90_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono90_4.setTooltipText(name);
                }
                break;
            case 5:
                if(icono90_5.getVisibility() != View.VISIBLE) {
                    icono90_5.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono90_5.setTooltipText(name);
                }
                break;
            case 6:
                if(icono90_6.getVisibility() != View.VISIBLE) {
                    icono90_6.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono90_6.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono90_3.setVisibility(View.VISIBLE);

            if(API >= Build.VERSION_CODES.O) {
                icono90_3.setTooltipText(name);
            }
        }
    }

    /**
     * Same scheme for prox from -70 to -64, with six slots; slot 3 is the fallback and is shown
     * without a check.
     */
    public final void mostrarIconoMuyLejano(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(6);

        switch (r) {
            case 1:
                if(icono85_1.getVisibility() != View.VISIBLE) {
                    icono85_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono85_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono85_2.getVisibility() != View.VISIBLE) {
                    icono85_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono85_2.setTooltipText(name);
                }
                break;
            case 3:
                icono85_3.setVisibility(View.VISIBLE);
                if(API >= Build.VERSION_CODES.O) {
                    icono85_3.setTooltipText(name);
                }
                afegir = false;
                break;
            case 4:
                if(icono85_4.getVisibility() != View.VISIBLE) {
                    icono85_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono85_4.setTooltipText(name);
                }
                break;
            case 5:
                if(icono85_5.getVisibility() != View.VISIBLE) {
                    icono85_5.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono85_5.setTooltipText(name);
                }
                break;
            case 6:
                if(icono85_6.getVisibility() != View.VISIBLE) {
                    icono85_6.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono85_6.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono85_3.setVisibility(View.VISIBLE);

            if(API >= Build.VERSION_CODES.O) {
                icono85_3.setTooltipText(name);
            }
        }
    }

    /**
     * Same scheme for prox from -77 to -71, with seven slots; here slot 4 is the fallback, shown
     * without a check.
     */
    public final void mostrarIconoLejos(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(7);

        switch (r) {
            case 1:
                if(icono80_1.getVisibility() != View.VISIBLE) {
                    icono80_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono80_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono80_2.getVisibility() != View.VISIBLE) {
                    icono80_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono80_2.setTooltipText(name);
                }
                break;
            case 3:
                if(icono80_3.getVisibility() != View.VISIBLE) {
                    icono80_3.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono80_3.setTooltipText(name);
                }
                break;
            case 4:
                icono80_4.setVisibility(View.VISIBLE);

                if(API >= Build.VERSION_CODES.O) {
                    icono80_4.setTooltipText(name);
                }
                afegir = false;
                break;
            case 5:
                if(icono80_5.getVisibility() != View.VISIBLE) {
                    icono80_5.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono80_5.setTooltipText(name);
                }
                break;
            case 6:
                if(icono80_6.getVisibility() != View.VISIBLE) {
                    icono80_6.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono80_6.setTooltipText(name);
                }
                break;
            case 7:
                if(icono80_7.getVisibility() != View.VISIBLE) {
                    icono80_7.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono80_7.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono80_4.setVisibility(View.VISIBLE);

            if(API >= Build.VERSION_CODES.O) {
                icono80_4.setTooltipText(name);
            }
        }

    }

    /**
     * Same scheme for prox from -84 to -78, with eight slots; slot 5 is the fallback, shown
     * without a check.
     */
    public final void mostrarIconoNormal(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(8);

        switch (r) {
            case 1:
                if(icono75_1.getVisibility() != View.VISIBLE) {
                    icono75_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono75_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono75_2.getVisibility() != View.VISIBLE) {
                    icono75_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }

                if(API >= Build.VERSION_CODES.O) {
                    icono75_2.setTooltipText(name);
                }
                break;
            case 3:
                if(icono75_3.getVisibility() != View.VISIBLE) {
                    icono75_3.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono75_3.setTooltipText(name);
                }
                break;
            case 4:
                if(icono75_4.getVisibility() != View.VISIBLE) {
                    icono75_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono75_4.setTooltipText(name);
                }
                break;
            case 5:
                icono75_5.setVisibility(View.VISIBLE);
                if(API >= Build.VERSION_CODES.O) {
                    icono75_5.setTooltipText(name);
                }
                afegir = false;
                break;
            case 6:
                if(icono75_6.getVisibility() != View.VISIBLE) {
                    icono75_6.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono75_6.setTooltipText(name);
                }
                break;
            case 7:
                if(icono75_7.getVisibility() != View.VISIBLE) {
                    icono75_7.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono75_7.setTooltipText(name);
                }
                break;
            case 8:
                if(icono75_8.getVisibility() != View.VISIBLE) {
                    icono75_8.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono75_8.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono75_5.setVisibility(View.VISIBLE);
            if(API >= Build.VERSION_CODES.O) {
                icono75_5.setTooltipText(name);
            }
        }
    }

    /**
     * Same scheme for prox from -91 to -85, with nine slots; slot 6 is the fallback, shown without
     * a check.
     */
    public final void mostrarIconoProximo(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(9);

        switch (r) {
            case 1:
                if(icono70_1.getVisibility() != View.VISIBLE) {
                    icono70_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono70_2.getVisibility() != View.VISIBLE) {
                    icono70_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_2.setTooltipText(name);
                }
                break;
            case 3:
                if(icono70_3.getVisibility() != View.VISIBLE) {
                    icono70_3.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_3.setTooltipText(name);
                }
                break;
            case 4:
                if(icono70_4.getVisibility() != View.VISIBLE) {
                    icono70_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_4.setTooltipText(name);
                }
                break;
            case 5:
                if(icono70_5.getVisibility() != View.VISIBLE) {
                    icono70_5.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_5.setTooltipText(name);
                }
                break;
            case 6:
                icono70_6.setVisibility(View.VISIBLE);
                if(API >= Build.VERSION_CODES.O) {
                    icono70_6.setTooltipText(name);
                }
                afegir = false;
                break;
            case 7:
                if(icono70_7.getVisibility() != View.VISIBLE) {
                    icono70_7.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_7.setTooltipText(name);
                }
                break;
            case 8:
                if(icono70_8.getVisibility() != View.VISIBLE) {
                    icono70_8.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_8.setTooltipText(name);
                }
                break;
            case 9:
                if(icono70_9.getVisibility() != View.VISIBLE) {
                    icono70_9.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono70_9.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono70_6.setVisibility(View.VISIBLE);
            if(API >= Build.VERSION_CODES.O) {
                icono70_6.setTooltipText(name);
            }
        }
    }

    /**
     * Same scheme for prox of -92 and below, including a missing RSSI, with ten slots; slot 5 is
     * the fallback, shown without a check.
     */
    public final void mostrarIconoMuyProximo(String name) {
        int API = Build.VERSION.SDK_INT;

        boolean afegir = true;
        int r = random(10);

        switch (r) {
            case 1:
                if(icono65_1.getVisibility() != View.VISIBLE) {
                    icono65_1.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_1.setTooltipText(name);
                }
                break;
            case 2:
                if(icono65_2.getVisibility() != View.VISIBLE) {
                    icono65_2.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_2.setTooltipText(name);
                }
                break;
            case 3:
                if(icono65_3.getVisibility() != View.VISIBLE) {
                    icono65_3.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_3.setTooltipText(name);
                }
                break;
            case 4:
                if(icono65_4.getVisibility() != View.VISIBLE) {
                    icono65_4.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_4.setTooltipText(name);
                }
                break;
            case 5:
                icono65_5.setVisibility(View.VISIBLE);
                if(API >= Build.VERSION_CODES.O) {
                    icono65_5.setTooltipText(name);
                }
                afegir = false;
                break;

            case 6:
                if(icono65_6.getVisibility() != View.VISIBLE) {
                    icono65_6.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_6.setTooltipText(name);
                }
                break;
            case 7:
                if(icono65_7.getVisibility() != View.VISIBLE) {
                    icono65_7.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_7.setTooltipText(name);
                }
                break;
            case 8:
                if(icono65_8.getVisibility() != View.VISIBLE) {
                    icono65_8.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_8.setTooltipText(name);
                }
                break;
            case 9:
                if(icono65_9.getVisibility() != View.VISIBLE) {
                    icono65_9.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_9.setTooltipText(name);
                }
                break;
            case 10:
                if(icono65_10.getVisibility() != View.VISIBLE) {
                    icono65_10.setVisibility(View.VISIBLE);
                    afegir = false;
                }
                if(API >= Build.VERSION_CODES.O) {
                    icono65_10.setTooltipText(name);
                }
                break;
            default:
                afegir = false;
                break;
        }

        if(afegir) {
            icono65_5.setVisibility(View.VISIBLE);
            if(API >= Build.VERSION_CODES.O) {
                icono65_5.setTooltipText(name);
            }
        }
    }


    /**
     * Counts how long a device stays in the strongest band, in 5-second steps from its first
     * sighting stored in temps. The first matching, unexpired entry in contactos advances at most
     * once per 5 s window; without one, a new entry with count 1 is added. A contact is announced
     * when count reaches tiempoContacto/5, and with salva the alarm and notification repeat
     * whenever count*5 is a multiple of tiempoContacto.
     */
    public final void contacto(Contact c) {
        Calendar hoy = new GregorianCalendar();
        Calendar posi = new GregorianCalendar();

        String nombre = c.nom;
        int prox = c.evt;
        String direc = c.direcci;

        boolean trobat = false;

        for(int i = 0; i < contactos.size(); i++) {
            try {
                // A null address makes equals throw; the break then ends the search and a new
                // entry is added below.
                if (!direc.equals(contactos.get(i).direcci)) {
                    continue;
                }
            } catch (Exception e) {
                break;
            }
            try {
                // Within the current window, which ends at temps + count*5000, nothing changes but
                // the entry still counts as found. Example with temps T and count 2: calls before
                // T+10000 do nothing, and a call at T+12000 moves count to 3.
                if (!(System.currentTimeMillis() < contactos.get(i).temps + (contactos.get(i).count * 5000))) {

                    posi.setTimeInMillis(contactos.get(i).temps);
                    // An entry counts as expired when today's year, month or day-of-month field is
                    // greater than that of its first sighting, or when more than 120 s have passed
                    // since its window ended. Example: count 2, window end T+10000; a call after
                    // T+130000 skips it.
                    if (hoy.get(Calendar.YEAR) > posi.get(Calendar.YEAR) ||
                            hoy.get(Calendar.MONTH) > posi.get(Calendar.MONTH) ||
                            hoy.get(Calendar.DATE) > posi.get(Calendar.DATE) ||
                            System.currentTimeMillis() > contactos.get(i).temps + (contactos.get(i).count * 5000) + 120000L) {
                        // Contacto caducado: se sigue buscando y, si no hay otro, se añade de nuevo
                        continue;
                    }

                    contactos.get(i).count = contactos.get(i).count + 1;

                    // Example with tiempoContacto 15: count 3 announces the contact, and the alarm
                    // sounds at counts 3, 6, 9 and so on, since 3*5 % 15 is 0. With 60 the
                    // announcement comes at count 12 and the alarm at 12, 24 and so on.
                    if (tiempoContacto/5 == contactos.get(i).count) {
                        log("Nou contacte " + nombre);

                        showToast(getString(R.string.MISSATGE_ATENCIO) + " " + nombre +
                                "\r\n" + getString(R.string.MISSATGE_AFEGIT),2);

                        // The start sound follows the vibration setting, not salva.
                        if(vibracion) {
                            alarmaInicio.start();
                        }
                    }

                    if (salva && contactos.get(i).count * 5 % tiempoContacto == 0) {
                        alarma.start();
                        sendNotification(nombre);
                    }
                }
            }catch (Exception e) {}
            // Reached even when the counting above throws, since that catch swallows errors, so
            // the entry is still treated as found.
            trobat = true;
            break;
        }

        // A new entry starts at count 1, which equals tiempoContacto/5 only for 5 s, so with that
        // setting it announces, and with salva alarms, at once.
        if(!trobat) {
            Contact nuevo = new Contact(nombre,direc,prox,1,System.currentTimeMillis(),false);
            contactos.add(nuevo);

            if(tiempoContacto==5) {
                log("Nou contacte " + nombre);
                if(vibracion) {
                    alarmaInicio.start();
                }
                showToast(getString(R.string.MISSATGE_ATENCIO) + " " + nombre +
                        "\r\n" + getString(R.string.MISSATGE_AFEGIT),2);
                if(salva) {
                    alarma.start();
                    sendNotification(nombre);
                }
            }

        }
    }

    /**
     * From API 20 up, posts a notification on the channel named by R.string.APLICATIU. The fixed
     * id 0 makes each notification replace the previous one. The vibration pattern waits 0 ms,
     * vibrates 250, pauses 100 and vibrates 250.
     */
    public final void sendNotification(String nombre) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            log("Notifica");

            int notificationId = 0;

            // Crea la notificación
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.APLICATIU));
            mBuilder.setSmallIcon(R.drawable.ic_very_dissatisfied);
            mBuilder.setContentTitle(getString(R.string.APLICATIU));
            mBuilder.setContentText(nombre);
            mBuilder.setVibrate(new long[] { 0, 250, 100, 250 });
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setCategory("recommendation");

            NotificationManagerCompat.from(this).notify(notificationId, mBuilder.build());
        }
    }

    /**
     * One device record, used both for the current round and for contactos. nom and direcci hold
     * the name and hardware address, evt the last adjusted signal value, count the 5-second steps
     * counted by contacto, temps the first-seen time in ms, and eliminat marks entries that
     * discoveryReceiver skips and the contacts screen result keeps.
     */
    public static class Contact {
        public String nom;
        public String direcci;
        public int evt;
        public int count;
        public long temps;
        public boolean eliminat;

        public Contact(String nom, String direcci, int evt, int count, long temps, boolean eliminat) {
            this.nom = nom;
            this.direcci = direcci;
            this.evt = evt;
            this.count = count;
            this.temps = temps;
            this.eliminat = eliminat;
        }
    }

    /**
     * Shows the interstitial once it is loaded and the wait has passed, and reloads it when it is
     * not loaded. The waits grow by two minutes per show, 2, 4 and so on up to 48 minutes, then go
     * back to 2. Nothing happens while paused, and any error is only logged.
     */
    public final void showAd() {

        if(!enPausa) {
            try {
                if (interstitial.isLoaded()) {
                    long ahora = System.currentTimeMillis();

                    if(ahora > ultimaPublicidad + (publicidadIndex * 120000)) { //Intersticial cada publicidadIndex * 2 minuts
                        ultimaPublicidad = System.currentTimeMillis();

                        interstitial.show();

                        if(publicidadIndex < 24) {
                            publicidadIndex++;
                        } else {
                            publicidadIndex = 1;
                        }

                        log("Publicitam");
                    }
                } else {
                    // Cargue con una nueva petición
                    interstitial.loadAd(adpeticion);
                }
            } catch (Exception e) {
                log("Error publicitat");
            }
        }
    }

    /**
     * Returns true only when fine location is granted; otherwise it asks with request code 1 and
     * returns false at once, so callers retry on their next run. Below Android M it uses the
     * compat helpers, and from M up the activity's own methods.
     */
    public final boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Petición de permiso
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        } else {
            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Flattens the list into one string with six pipe-separated fields per contact, records also
     * joined by pipes: temps, nom, count, direcci, evt, then eliminat as 1 or 0. Example: temps
     * 1000, nom A, count 3, direcci X, evt -70, not flagged gives 1000|A|3|X|-70|0; two contacts
     * give twelve fields, and an empty list gives an empty string.
     */
    public final String serializeDispositives(ArrayList<Contact> lista) {

        String resultat = "";

        try {
            for(int i = 0; i < lista.size(); i++) {

                if(i > 0) {
                    resultat = resultat + "|";
                }

                resultat = resultat + lista.get(i).temps + "|" +
                                lista.get(i).nom + "|" + lista.get(i).count + "|" +
                                lista.get(i).direcci + "|" + lista.get(i).evt + "|" +
                                (lista.get(i).eliminat ? "1" : "0");
            }
        } catch (Exception e) {}


        return resultat;

    }

    /**
     * Reverses serializeDispositives by reading the split fields six at a time in the same order.
     * An empty string gives an empty list; a parse error, or a last group shorter than six fields,
     * stops the loop through the catch and keeps the contacts already added.
     */
    public final ArrayList<Contact> devoldreDispositius(String informacio) {

        ArrayList<Contact> resultat = new ArrayList<Contact>();

        try {

            if(!"".equals(informacio)) {
                // split takes a regular expression, so the pipe must be escaped to split on the
                // literal character.
                String[] arrBig = informacio.split("\\|");
                String[] arr = new String[6];

                for(int i = 0; i < arrBig.length; i = i + 6) {
                    arr[0] = arrBig[i];
                    arr[1] = arrBig[i+1];
                    arr[2] = arrBig[i+2];
                    arr[3] = arrBig[i+3];
                    arr[4] = arrBig[i+4];
                    arr[5] = arrBig[i+5];


                    long tempsC = Long.parseLong(arr[0]);
                    String nom = arr[1];
                    int count = Integer.parseInt(arr[2]);
                    String direc = arr[3];
                    int distancia = Integer.parseInt(arr[4]);
                    boolean eliminar = "1".equals(arr[5]);

                    Contact nouC = new Contact(nom,direc,distancia,count,tempsC,eliminar);

                    resultat.add(nouC);

                }

            }
        } catch (Exception e) {}


        return resultat;

    }
}
