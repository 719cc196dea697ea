/*
 * Unit-checks the RSSI handling on Device: the five-sample average, the filtered value and the
 * stability check. Each case adds its samples after a base reading of -70 set through setRssi.
 */
package com.evdenex.anti_lost.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceTest {

    private static Device withSamples(int... samples) {
        Device device = new Device();
        device.setRssi(-70);
        for (int rssi : samples) device.addRssi(rssi);
        return device;
    }

    @Test
    public void theWindowKeepsTheLastFiveNegativeSamples() {
        // Zero and positive samples are dropped, so the last five negatives are all -60. With only
        // four samples, the setRssi value -70 comes back instead of their mean.
        assertEquals(-60, withSamples(-90, -60, -60, 0, 5, -60, -60, -60).getAverageRssi());
        assertEquals(-70, withSamples(-60, -60, -60, -60).getAverageRssi());
    }

    @Test
    public void theFilteredRssiFollowsTheLastThreeSamples() {
        // With no samples the filter gives -90, and with two it gives the setRssi value -70.
        assertEquals(-90, withSamples().getFilteredRssi());
        assertEquals(-70, withSamples(-50, -50).getFilteredRssi());
        assertEquals(-72, withSamples(-60, -75, -72).getFilteredRssi());
        assertEquals(-65, withSamples(-60, -75, -62).getFilteredRssi());
        assertEquals(-62, withSamples(-64, -62, -60).getFilteredRssi());
    }

    @Test
    public void theSignalIsStableWithFiveSamplesAllNearTheirMean() {
        // Four samples are never stable. In the last case the mean is -76, and every sample lies
        // far from it.
        assertFalse(withSamples(-60, -62, -58, -61).isRssiStable());
        assertTrue(withSamples(-60, -62, -58, -61, -59).isRssiStable());
        assertFalse(withSamples(-40, -40, -100, -100, -100).isRssiStable());
    }
}
