/*
 * Immutable description of a selected card reader, built either field by field or from a
 * CardReaderInfo plus battery data. The secondary constructors copy every descriptive field from
 * CardReaderInfo and collapse the reader's battery state into a BatteryStatus. The CardReaderStats
 * form only takes the battery state out of the stats and defers to the other.
 */
package com.zalsavel.payments.android.payment;

import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.CardReaderStats;
import com.zalsavel.payments.android.readers.core.ReaderBatteryState;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;

public final class SelectedReaderInfo {
    private final BatteryStatus batteryStatus;
    private final ReaderCapabilities capabilities;
    private final ReaderColor color;
    private final ReaderModel model;
    private final String name;
    private final String serial;
    private final ReaderSoftwareInfo software;
    private final String tag;

    /**
     * Stores every value as given without checks, so null arguments reach the getters unchanged.
     */
    public SelectedReaderInfo(String tag, ReaderModel model, String name, ReaderColor color, String serial, ReaderCapabilities capabilities, ReaderSoftwareInfo software, BatteryStatus batteryStatus) {
        this.tag = tag;
        this.model = model;
        this.name = name;
        this.color = color;
        this.serial = serial;
        this.capabilities = capabilities;
        this.software = software;
        this.batteryStatus = batteryStatus;
    }

    public final String getTag() {
        return this.tag;
    }

    public final ReaderModel getModel() {
        return this.model;
    }

    public final String getName() {
        return this.name;
    }

    public final ReaderColor getColor() {
        return this.color;
    }

    public final String getSerial() {
        return this.serial;
    }

    public final ReaderCapabilities getCapabilities() {
        return this.capabilities;
    }

    public final ReaderSoftwareInfo getSoftware() {
        return this.software;
    }

    public final BatteryStatus getBatteryStatus() {
        return this.batteryStatus;
    }

    /**
     * Charging wins at any level. A NotCharging state at level 30 becomes LowLevel, while one at
     * 31 stays NotCharging. A battery state of any other type is also reported as NotCharging.
     */
    public SelectedReaderInfo(String tag, CardReaderInfo cardReaderInfo, ReaderBatteryState batteryState) {
        // A non-charging battery at level 30 or below counts as low
        this(tag, cardReaderInfo.getModel(), cardReaderInfo.getName(), cardReaderInfo.getColor(), cardReaderInfo.getSerial(), cardReaderInfo.getCapabilities(), cardReaderInfo.getSoftware(),
                batteryState instanceof ReaderBatteryState.Charging ? BatteryStatus.Charging
                : ((batteryState instanceof ReaderBatteryState.NotCharging) && ((ReaderBatteryState.NotCharging) batteryState).getLevel() <= 30) ? BatteryStatus.LowLevel : BatteryStatus.NotCharging);
    }

    /**
     * Delegates to the battery-state constructor, so the same thresholds apply; only the battery
     * state is read from the stats.
     */
    public SelectedReaderInfo(String tag, CardReaderInfo readerInfo, CardReaderStats readerStats) {
        this(tag, readerInfo, readerStats.getBatteryState());
    }
}
