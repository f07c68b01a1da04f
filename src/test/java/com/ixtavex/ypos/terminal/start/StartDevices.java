package com.ixtavex.ypos.terminal.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.atol.drivers.fptr.Fptr;
import com.imin.printerlib.IminPrintUtils;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.PlatformDevices;
import com.ixtavex.ypos.terminal.hardware.econduit.EConduitPinPad;
import com.jalmetro.miami.testapp.apiadapter.star.StarPrinterHelper;
import com.zalsavel.payments.android.sdk.SdkBackend;
import com.zalsavel.payments.android.sdk.ShadowReaderDevice;
import com.zalsavel.payments.android.ui.payment.CardPaymentAndRefundTest;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import cardreaders.DatecsV1Reader;
import co.belvino.os.model.Payment;
import devices.bluetooth.MatePrinter;
import devices.usb.BulkDevice;
import devices.usb.CidEasyBox;
import devices.usb.D200Terminal;
import devices.usb.FtdiScale;
import devices.usb.HoneywellScanner;
import devices.usb.MassaKScale;
import paymentsserver.CardPaymentHandler;
import paymentsserver.PaymentsServer;
import paymentsserver.ReadersHandler;
import ru.pelveno.usb.UsbTestDevices;
import standin.BelvinoPaymentTerminal;
import standin.CastleServer;
import standin.DejavooSpinTerminal;
import standin.EConduitCloud;
import standin.EscPosNetworkPrinter;
import standin.FiscalCoreDevice;
import standin.GreenlightTerminal;
import standin.PaxTerminal;
import standin.PaymentsenseConnect;
import standin.SmartSkyPosTerminal;
import standin.StarNetworkPrinter;

/**
 * The device stand-ins beside the program at the start, set up as the tests set them up: network
 * devices on 127.0.0.1 with the app's peer settings pointed at them, bound platform services, USB
 * devices attached, a paired Bluetooth printer and a card reader in range; the make of a built-in
 * device (-Dstart.device), the server endpoint's id (-Dstart.endpoint) and the scale on USB
 * (-Dstart.scale). Typed commands play the devices' side: see README.md, "Start".
 */
public final class StartDevices {
    static final String HELP = "devices: printed [escpos|star|mate|mspos|lcd|atol|imin] | weigh <kg> | scan <code>"
            + " | ring <number> | reader pair|insert [pin]|tap [pin]|tip <amount>|pin|remove|off|on";
    static final String MATE = "00:11:22:33:44:66";

    private static EscPosNetworkPrinter escPos;
    private static StarNetworkPrinter star;
    private static FiscalCoreDevice register;
    private static FiscalCoreDevice.Display display;
    private static MatePrinter mate;
    private static BluetoothSocket mateLink;
    private static FtdiScale brecknell;
    private static MassaKScale massaK;
    private static CidEasyBox callerId;
    private static HoneywellScanner scanner;
    private static DatecsV1Reader reader;
    private static boolean pairing;
    private static BelvinoPaymentTerminal belvino;

    private StartDevices() {
    }

    /** Mounts on the start's payments server every handler the SDK calls, as the tests' PaymentsBackend and SdkBackend do. */
    public static void servers(PaymentsServer payments) {
        CardPaymentHandler.add(payments);
        ReadersHandler readers = SdkBackend.mountReaders(payments, CardPaymentAndRefundTest.datecsBlocks());
        // the readers' software update and key injection, as the readers' tests (ReadersTestBed) serve them
        payments.add("/cardpayment/datecs/readersoftware/update", readers);
        payments.add("/cardpayment/miura/inject", readers);
    }

    /** Inside the program's Robolectric, once the app exists: brings every device stand-in up beside it. */
    public static void attach() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // the POS stand-in behind each region the app offers (the login screen's choice), as behind the one selected
        List<ServerEndpoints.Endpoint> regions = ReflectionHelpers.getStaticField(ServerEndpoints.class, "endpoints");
        regions.replaceAll(StartDevices::onPosServer);
        String endpoint = System.getProperty("start.endpoint");
        if (endpoint != null) region(Integer.parseInt(endpoint));
        String make = System.getProperty("start.device", "");
        if (make.equals("elo")) {
            ShadowBuild.setManufacturer("Elo Touch Solutions");
            ShadowBuild.setModel("PayPoint 2");
        } else if (make.equals("imin")) {
            ShadowBuild.setManufacturer("iMin");
        }

        escPos = new EscPosNetworkPrinter();
        System.out.println("ESC/POS printer: 127.0.0.1 port " + escPos.port());
        star = new StarNetworkPrinter();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(StarPrinterHelper.PORT_PREFERENCE, "TCP:127.0.0.1:" + star.port()).commit();
        System.out.println("Star printer: TCP:127.0.0.1:" + star.port());
        System.out.println("PAX terminal: 127.0.0.1 port " + new PaxTerminal(100000).port());
        System.out.println("Greenlight terminal: 127.0.0.1 port " + new GreenlightTerminal(new BigDecimal("500")).port());
        DejavooSpinTerminal dejavoo = new DejavooSpinTerminal("secret", 1000);
        AppSettings.setStringSetting("DEJAVOO_PROXY_URL", dejavoo.url());
        System.out.println("Dejavoo SPIn proxy: " + dejavoo.url() + " (auth key secret)");
        EConduitCloud eConduit = new EConduitCloud(new BigDecimal("500"));
        AppSettings.setStringSetting(EConduitPinPad.API_URL_SETTING, eConduit.url());
        System.out.println("eConduit cloud: " + eConduit.url());
        PaymentsenseConnect paymentsense = new PaymentsenseConnect("key-1", "T1", 50000);
        System.out.println("Paymentsense Connect: " + paymentsense.url() + " (API key key-1)");
        CastleServer castle = new CastleServer();
        AppSettings.setStringSetting("CASTLE_BASE_URL", castle.url());
        System.out.println("Castle failure reports: " + castle.url());

        register = new FiscalCoreDevice();
        PlatformDevices.plugInMsPos("com.multisoft.drivers.fiscalcore.IFiscalCore", register);
        display = new FiscalCoreDevice.Display();
        PlatformDevices.plugInMsPos("com.multisoft.drivers.fiscalcore.ILCD", display);
        PlatformDevices.bindSmartSkyPos(new SmartSkyPosTerminal(new BigDecimal("500")));
        belvino = new BelvinoPaymentTerminal(100000);
        PlatformDevices.bindBelvino(belvino);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");

        if ("massak".equals(System.getProperty("start.scale"))) {
            massaK = new MassaKScale();
            attach(massaK, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC, "Massa-K scale");
        } else {
            brecknell = new FtdiScale();
            attach(brecknell, 0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC, "Brecknell scale");
        }
        scanner = new HoneywellScanner();
        attach(scanner, 3118, 2410, UsbConstants.USB_CLASS_CDC_DATA, "Honeywell scanner");
        callerId = new CidEasyBox();
        attach(callerId, 0x1234, 1, UsbConstants.USB_CLASS_VENDOR_SPEC, "CID Easy caller ID box");
        attach(new D200Terminal(), 0x2fb8, 0x2200, UsbConstants.USB_CLASS_VENDOR_SPEC, "PAX D200 terminal");

        mate = PlatformDevices.pairMate(MATE);
        System.out.println("Bluetooth: Mate printer paired (" + MATE + ")");
        reader = new DatecsV1Reader("00:11:22:33:44:55", 12345);
        reader.setWaitsForCard(true);
        // The phone has been on for a while (the SDK waits 10 s after boot before it opens a link).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        System.out.println("Bluetooth: Datecs V1 reader zalsaVel 12345 in range (" + reader.getAddress() + ")");
        System.out.println(HELP);
    }

    private static void attach(BulkDevice device, int vendorId, int productId, int interfaceClass, String name) {
        System.out.println("USB: " + name + " at " + UsbTestDevices.attach(device, vendorId, productId, interfaceClass).getDeviceName());
    }

    /** The region's endpoint with the POS stand-in (the selected endpoint's) behind it: its own id, name and regional data. */
    private static ServerEndpoints.Endpoint onPosServer(ServerEndpoints.Endpoint region) {
        ServerEndpoints.Endpoint here = ServerEndpoints.getSelected();
        ServerEndpoints.Endpoint moved = new ServerEndpoints.Endpoint(region.id, region.nameResId, here.authUrl, here.orderUrl,
                here.terminalUrl, here.kitchenUrl, here.imageUrl, region.apiVersion, region.phoneCode,
                region.countryCode, region.city, region.currency);
        moved.printerPreset = region.printerPreset;
        return moved;
    }

    /** The region of the endpoint with that id, with the POS stand-in behind it. */
    private static void region(int id) {
        for (ServerEndpoints.Endpoint region : ServerEndpoints.getEndpoints()) {
            if (region.id != id) continue;
            ServerEndpoints.setSelected(region);
            System.out.println("server endpoint " + id + ": " + region.countryCode + ", on the POS server");
            return;
        }
        System.out.println("no server endpoint " + id);
    }

    /** The answer of another app's screen that a stand-in plays (the Belvino payment app), or null. */
    static Intent answer(Intent request) {
        if (!BelvinoPaymentTerminal.ACTION.equals(request.getAction())) return null;
        Intent answer = belvino.answer(request);
        System.out.println("Belvino payment app: " + ((Payment) answer.getParcelableExtra("PAYMENT")).notes);
        return answer;
    }

    /** Takes a typed command that plays a device's side; false if the line is not one. */
    public static boolean command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "printed":
                printed(words.length > 1 ? words[1] : "");
                return true;
            case "weigh": {
                if (words.length < 2) return false;
                BigDecimal kg = new BigDecimal(words[1]);
                if (brecknell != null) brecknell.place(kg.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "KG");
                if (massaK != null) massaK.place(kg.movePointRight(3).intValue());
                System.out.println("on the scale: " + kg + " kg");
                return true;
            }
            case "scan":
                if (words.length < 2) return false;
                scanner.scan(words[1]);
                return keys(words[1]);
            case "ring":
                if (words.length < 2) return false;
                callerId.ring('A', new SimpleDateFormat("MMddHHmm", Locale.US).format(new Date()), words[1]);
                return true;
            case "reader":
                return words.length > 1 && reader(words[1], words.length > 2 ? words[2] : null);
            default:
                return false;
        }
    }

    /** The card reader's side: the customer's and the merchant's acts on it. */
    private static boolean reader(String act, String value) {
        switch (act) {
            case "pair": {
                // In pairing mode the phone's scan finds it (ACTION_FOUND); a tap on it bonds (ShadowPairingReader).
                pairing = true;
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.getAddress());
                shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
                shadowOf(device).setName("zalsaVel 12345");
                shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                        ReflectionHelpers.ClassParameter.from(int.class, 7936)));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, "zalsaVel 12345")
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
                break;
            }
            case "insert":
            case "tap":
                reader.setPinCard("pin".equals(value));
                if (!reader.presentCard(act.equals("tap"))) System.out.println("the reader waits for no card");
                break;
            case "tip":
                if (value == null) return false;
                reader.setTip(new BigDecimal(value).movePointRight(2).longValue());
                break;
            case "pin":
                reader.enterPin(4);
                break;
            case "remove":
                reader.removeCard();
                break;
            case "off":
            case "on":
                reader.setSwitchedOn(act.equals("on"));
                break;
            default:
                return false;
        }
        System.out.println("reader: " + act + (value == null ? "" : " " + value));
        return true;
    }

    /** The scanner types the code as a keyboard does, then Enter, into the screen on top. */
    private static boolean keys(String code) {
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        if (resumed.isEmpty()) return false;
        Activity top = resumed.iterator().next();
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("scanner");
        shadowOf(device).setVendorId(0x05e0);
        KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        KeyEvent[] typed = keyboard.getEvents(code.toCharArray());
        for (KeyEvent event : typed == null ? new KeyEvent[0] : typed) send(top, event, device);
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            send(top, new KeyEvent(0, 0, action, KeyEvent.KEYCODE_ENTER, 0), device);
        }
        return true;
    }

    private static void send(Activity top, KeyEvent event, InputDevice device) {
        shadowOf(event).setDevice(device);
        top.dispatchKeyEvent(event);
    }

    /** What the printers and displays received (all of them, or the one named). */
    private static void printed(String name) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> escPosLines = escPos.lines();
        if (escPos.drawerKicks() > 0) escPosLines.add("(cash drawer kicks: " + escPos.drawerKicks() + ")");
        show(name, "escpos", escPosLines);
        show(name, "star", star.lines());
        show(name, "mate", mate.lines());
        show(name, "mspos", register.printed);
        show(name, "lcd", display.shown == null ? List.of() : List.of(display.shown));
        // the Atol register's printed lines (its Test, receipts and reports), then its fiscal documents
        show(name, "atol", java.util.stream.Stream.concat(List.copyOf(Fptr.printedLines).stream(), List.copyOf(Fptr.fiscalDocuments).stream()).toList());
        show(name, "imin", IminPrintUtils.getInstance(app).printedPages);
    }

    private static void show(String asked, String name, List<String> lines) {
        if (!asked.isEmpty() && !asked.equals(name) || asked.isEmpty() && lines.isEmpty()) return;
        System.out.println(name + ":");
        for (String line : List.copyOf(lines)) System.out.println("  " + line);
    }

    /**
     * The phone's Bluetooth for the start: the SDK's readers as the tests' ShadowReaderDevice has them; the
     * reader in pairing mode bonds once the phone asks; the Mate printer keeps its one link.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowPairingReader extends ShadowReaderDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected boolean createBond() {
            if (!pairing || !device.getAddress().equals(reader.getAddress())) return super.createBond();
            new Handler(Looper.getMainLooper()).post(() -> {
                Application app = RuntimeEnvironment.getApplication();
                ShadowReaderDevice.add(reader);
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
                pairing = false;
            });
            return true;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            if (!device.getAddress().equals(MATE)) return super.createRfcommSocketToServiceRecord(uuid);
            if (mateLink == null) mateLink = super.createRfcommSocketToServiceRecord(uuid);
            return mateLink;
        }
    }

    /** The phone's Bluetooth adapter: a discovery the app cancels ends with its broadcast, as on a phone. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowDiscovery extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            if (isDiscovering()) new Handler(Looper.getMainLooper()).post(() ->
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
            return super.cancelDiscovery();
        }
    }

    /** The phone's USB service: a device attached with the app's permission is granted at once when the app asks, as Android answers. */
    @Implements(UsbManager.class)
    public static class ShadowUsbPermission extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) throws PendingIntent.CanceledException {
            answer.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device)));
        }
    }
}
