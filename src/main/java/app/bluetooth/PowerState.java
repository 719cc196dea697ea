/*
 * Holds a snapshot of a power device's state as eleven boolean flags and four long readings, all
 * kept in plain primitive fields behind setters and getters. The copyFrom, clone and equals
 * methods each cover every one of the fifteen fields. A caller can therefore keep an earlier
 * snapshot, overwrite a live one in place, and compare the two. The toString method renders the
 * same fields for logging, so any field added later must be added to all four methods to keep them
 * in step.
 */
package app.bluetooth;

public class PowerState implements Cloneable {
    /**
     * Every flag starts false and every reading starts at 0, so two newly built objects compare
     * equal.
     */
    private boolean charging = false;
    private boolean discharging = false;
    private boolean flashlight = false;
    private boolean buzzer = false;
    private boolean strobe = false;
    private boolean delay = false;

    private boolean discharge = false;
    private boolean antiLost = false;
    private boolean beep = false;
    private boolean flash = false;
    private boolean bound = false;

    /**
     * Readings are stored exactly as given, with no range check or unit conversion, so negative or
     * zero values pass through unchanged.
     */
    private long voltage = 0L;
    private long current = 0L;
    private long capacity = 0L;
    private long energy = 0L;

    public void setVoltage(long voltage) {
        this.voltage = voltage;
    }

    /**
     * Overwrites every field from ps in place rather than replacing the object, so references held
     * elsewhere see the new values at once. A null ps throws NullPointerException on the first
     * field read, before anything has been changed.
     */
    public void copyFrom(PowerState ps) {
        charging = ps.charging;
        discharging = ps.discharging;
        flashlight = ps.flashlight;
        buzzer = ps.buzzer;
        strobe = ps.strobe;
        delay = ps.delay;
        discharge = ps.discharge;
        antiLost = ps.antiLost;
        beep = ps.beep;
        flash = ps.flash;
        bound = ps.bound;

        voltage = ps.voltage;
        current = ps.current;
        capacity = ps.capacity;
        energy = ps.energy;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setDischarging(boolean discharging) {
        this.discharging = discharging;
    }

    public boolean isFlashlight() {
        return flashlight;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public void setFlashlight(boolean flashlight) {
        this.flashlight = flashlight;
    }

    public boolean isBuzzer() {
        return buzzer;
    }

    public void setEnergy(long energy) {
        this.energy = energy;
    }

    public void setBuzzer(boolean buzzer) {
        this.buzzer = buzzer;
    }

    public boolean isStrobe() {
        return strobe;
    }

    public boolean isDischarge() {
        return discharge;
    }

    public void setStrobe(boolean strobe) {
        this.strobe = strobe;
    }

    public void setDelay(boolean delay) {
        this.delay = delay;
    }

    public boolean isAntiLost() {
        return antiLost;
    }

    public void setDischarge(boolean discharge) {
        this.discharge = discharge;
    }

    public boolean isBeep() {
        return beep;
    }

    public void setAntiLost(boolean antiLost) {
        this.antiLost = antiLost;
    }

    public boolean isFlash() {
        return flash;
    }

    public void setBeep(boolean beep) {
        this.beep = beep;
    }

    public boolean isBound() {
        return bound;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public long getVoltage() {
        return voltage;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public long getCurrent() {
        return current;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getEnergy() {
        return energy;
    }

    /**
     * Object.clone copies every field as is, and since all fields are primitives the copy shares
     * no state with the original. The method stays protected, so only this class, its subclasses
     * and the same package can call it.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Requires the exact same class, so an instance of a subclass never equals a PowerState. It
     * then checks all fifteen fields in declaration order and returns false at the first one that
     * differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PowerState that = (PowerState) o;

        if (charging != that.charging) return false;
        if (discharging != that.discharging) return false;
        if (flashlight != that.flashlight) return false;
        if (buzzer != that.buzzer) return false;
        if (strobe != that.strobe) return false;
        if (delay != that.delay) return false;
        if (discharge != that.discharge) return false;
        if (antiLost != that.antiLost) return false;
        if (beep != that.beep) return false;
        if (flash != that.flash) return false;
        if (bound != that.bound) return false;
        if (voltage != that.voltage) return false;
        if (current != that.current) return false;
        if (capacity != that.capacity) return false;
        return energy == that.energy;
    }

    @Override
    public String toString() {
        // Each flag is printed as "1" or "0" and each reading as its raw long value, in
        // declaration order. For example, an object with only charging set true shows "1" after
        // the first label and "0" after the other ten flag labels.
        return "PowerState{" +
                "充电状态 " + (charging == true ? "1" : "0") +
                ", 放电状态 " + (discharging == true ? "1" : "0") +
                ", 手电状态 " + (flashlight == true ? "1" : "0") +
                ", 蜂鸣状态 " + (buzzer == true ? "1" : "0") +
                ", 闪光状态 " + (strobe == true ? "1" : "0") +
                ", 延时状态 " + (delay == true ? "1" : "0") +
                ", 放电 " + (discharge == true ? "1" : "0") +
                ", 防丢 " + (antiLost == true ? "1" : "0") +
                ", 蜂鸣 " + (beep == true ? "1" : "0") +
                ", 闪光 " + (flash == true ? "1" : "0") +
                ", 已绑定 " + (bound == true ? "1" : "0") +
                ", 电压 " + voltage +
                ", 电流 " + current +
                ", 电量 " + capacity +
                ",毫瓦时" + energy +
                '}';
    }
}
