/*
 * A process-wide pseudo-random generator: a single 32-bit linear feedback shift register that all
 * battle effects share. It is seeded from the clock when first used, or by setSeed. It counts its
 * steps in period, so a run can be replayed by seeding again and calling skipToPeriod.
 * rememberState and restoreState keep one snapshot in static fields, and each new snapshot
 * overwrites the last.
 */
package com.evvetor.pokebattleengine;

public class LinearFeedbackShiftRegister {
    // LFSR structure 
    public long  lfsr;
    public long  period;
    
    /**
     * The shared instance is created lazily and is not synchronized.
     */
    private static LinearFeedbackShiftRegister _instance = null;
    /**
     * The snapshot saved by rememberState. Only one snapshot is kept.
     */
    private static long _lfsr = 0;
    private static long _period = 0;
    
    public static LinearFeedbackShiftRegister getInstance() {
        if (_instance == null) {
            _instance = new LinearFeedbackShiftRegister();
            long time = System.currentTimeMillis();
            _instance.initWithValue(time);
        }
        return _instance;
    }
    
    public static void rememberState() {
        LinearFeedbackShiftRegister instance = getInstance();
        _lfsr = instance.lfsr;
        _period = instance.period;
    }
    
    public static void restoreState() {
        LinearFeedbackShiftRegister instance = getInstance();
        instance.lfsr = _lfsr;
        instance.period = _period;        
    }
    
    public static void setSeed(long seed) {
        LinearFeedbackShiftRegister instance = getInstance();
        instance.lfsr = seed;
        System.out.println(String.format("Set Seed: %d", seed));
        // The step counter restarts at zero, so periods are counted from the latest seed.
        instance.period = 0;
    }
    
    public static long next() {
        long value = getInstance().nextValue();
        return Math.abs(value);
    }

    public static long period() {
        return getInstance().period;
    }
    
    /**
     * It only moves forward. A target at or below the current period does nothing, and it loops
     * until the counter equals the target exactly.
     */
    public static void skipToPeriod(long period) {
        LinearFeedbackShiftRegister instance = getInstance();
        if (period > instance.period) {
            while (instance.period != period) {
                instance.nextValue();
            }
        }
    }
    
    public void initWithValue(long seed) {
        lfsr = seed;
        period = 0;
    }

    public long nextValue() { 
        /* taps: 32 31 29 1; characteristic polynomial: x^32 + x^31 + x^29 + x + 1 */
        this.lfsr = (this.lfsr >>> 1) ^ (-(this.lfsr & 1) & ~0x2ffffffeL);
        // The mask keeps the state within 32 bits, so it is never negative and the abs in next()
        // changes nothing.
        this.lfsr &= 0xffffffffL;
        System.out.println(String.format("Returning LFSR value %d", this.lfsr));
        this.period += 1;

        return this.lfsr;         
    }

}
