package com.melnoria.frac.data;

/**
 * Stores violation data for a specific check.
 * Used to track how many times a player has violated a particular anti-cheat check.
 */
public class ViolationData {

    private final String checkName;

    private double violationLevel;
    private long lastViolationTime;
    private int totalViolations;
    private double maxViolationLevel;
    
    public ViolationData(String checkName) {
        this.checkName = checkName;
        this.violationLevel = 0.0;
        this.lastViolationTime = 0;
        this.totalViolations = 0;
        this.maxViolationLevel = 0.0;
    }
    
    /**
     * Add to the current violation level.
     * 
     * @param amount Amount to add
     */
    public void addViolation(double amount) {
        // No bounds are applied, so the caller chooses the sign and size of the amount.
        this.violationLevel += amount;
        this.lastViolationTime = System.currentTimeMillis();
        // This counts calls, not the total amount added.
        this.totalViolations++;
        
        // The peak level is kept across later decay.
        if (violationLevel > maxViolationLevel) {
            maxViolationLevel = violationLevel;
        }
    }

    /**
     * Decay the violation level over time.
     * 
     * @param amount Amount to subtract
     * @param minimum Minimum floor
     */
    public void decay(double amount, double minimum) {
        // This floors the level at minimum, for example level 3 with decay(5, 0) gives 0. A level
        // already below minimum is raised to minimum, and the peak is not updated.
        this.violationLevel = Math.max(minimum, violationLevel - amount);
    }

    /**
     * Set the violation level directly (use with caution).
     *
     * @param level New violation level
     */
    public void setViolationLevel(double level) {
        // This does not touch lastViolationTime or totalViolations.
        this.violationLevel = level;
        if (level > maxViolationLevel) {
            maxViolationLevel = level;
        }
    }
    
    // Getters
    
    public String getCheckName() {
        return checkName;
    }
    
    public double getViolationLevel() {
        return violationLevel;
    }
    
    public long getLastViolationTime() {
        return lastViolationTime;
    }
    
    public int getTotalViolations() {
        return totalViolations;
    }
    
    public double getMaxViolationLevel() {
        return maxViolationLevel;
    }

    /**
     * Get the time since the last violation in milliseconds.
     * 
     * @return Time since last violation, or Long.MAX_VALUE if never violated
     */
    public long getTimeSinceLastViolation() {
        // 0 is the "never violated" marker. Long.MAX_VALUE makes any "older than N ms" test pass.
        if (lastViolationTime == 0) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - lastViolationTime;
    }
}
