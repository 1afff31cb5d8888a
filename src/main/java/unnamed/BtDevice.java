/*
 * Mutable state of one scanned machine, changed in place by callers through its public fields and
 * setters. Three checks read those fields. isNew tests the buffered signal against a strength
 * threshold, isExpired measures the time since strongSignalTime, and isSignalBufferOld measures
 * the time since lastSeen. clearSignals resets the buffer to -100, and clone gives a shallow copy.
 */
package unnamed;

import java.util.Date;

/**
 * A vending machine in the home grid. rssi is the latest reading, signalStrength the one kept in the
 * signal buffer, signalLevel the 0-5 bars. status: 0 idle, 1 connecting, 2 connected.
 * A favorite is a saved machine.
 */
public class BtDevice implements Cloneable {

    public String name, address, description, nickname;
    public boolean favorite, inRange, autoConnect, notified, selected, found;
    /**
     * rssi and signalStrength are both in dBm; callers set retryCount and signalCount as plain
     * counters.
     */
    public int rssi, signalLevel, retryCount, status, signalStrength, signalCount;
    public Date strongSignalTime, lastSeen;

    /**
     * Leaves every field at its default: null strings and dates, false flags and zero ints.
     */
    public BtDevice() {
    }

    public BtDevice(String name, String address, String description, String nickname, boolean favorite, boolean inRange,
                    boolean autoConnect, int rssi, int signalLevel, boolean notified, int retryCount, Date strongSignalTime,
                    Date lastSeen) {
        this.name = name;
        this.address = address;
        this.description = description;
        this.nickname = nickname;
        this.favorite = favorite;
        this.inRange = inRange;
        this.autoConnect = autoConnect;
        this.rssi = rssi;
        // The buffered value starts equal to the first reading.
        this.signalStrength = rssi;
        this.signalLevel = signalLevel;
        this.notified = notified;
        this.retryCount = retryCount;
        this.strongSignalTime = strongSignalTime;
        this.lastSeen = lastSeen;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields one by one, so a clone shares its Date and String objects
        // with the original.
        return super.clone();
    }

    /** A machine enters the grid once its signal is strong: -90 dBm or more. */
    public boolean isNew() {
        // For example, -85 passes and -95 does not; after clearSignals, at -100, the result is
        // false.
        return signalStrength >= -90;
    }

    /** No strong signal for 30 s. */
    public boolean isExpired() {
        // A null strongSignalTime counts as expired; 31000 ms since the last strong signal gives
        // true, while exactly 30000 ms gives false.
        return strongSignalTime == null || new Date().getTime() - strongSignalTime.getTime() > 30000;
    }

    /** The buffered signal was last refreshed more than 10 s ago. */
    public boolean isSignalBufferOld() {
        // False when lastSeen is null or the buffer has been cleared to -100, so a cleared buffer
        // is never reported as old; with lastSeen 12 s ago and signalStrength -70 the result is
        // true.
        return lastSeen != null && signalStrength > -100 && new Date().getTime() - lastSeen.getTime() > 10000;
    }

    public void clearSignals() {
        // At -100 both isNew and isSignalBufferOld return false.
        signalStrength = -100;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }

    public void setStrongSignalTime(Date strongSignalTime) {
        this.strongSignalTime = strongSignalTime;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setSignalCount(int signalCount) {
        this.signalCount = signalCount;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}
