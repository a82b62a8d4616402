/*
 * Holds a weapon's name, damage, range and AP cost; the private constructor means instances come
 * only from the static factories. getDefaultPistol gives 20 damage, range 10 and 10 AP; the test
 * factories give 1000 damage and 1 AP at a chosen range, 1000 for the perfect one.
 */
package com.myapp.games.jagged.model;

public class Weapon {

    private String name;
    private long damage;
    /**
     * Attack compares this with the distance between tile origins; a shot is possible only when
     * the range is at least that distance.
     */
    private double range;
    private long apConsumption;

    private Weapon() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDamage() {
        return damage;
    }
    
    public double getRange() {
        return range;
    }
    
    public long getApConsumption() {
        return apConsumption;
    }

    public static Weapon getDefaultPistol() {
        Weapon pistol = new Weapon();
        pistol.setName("Standard Pistol");
        pistol.damage = 20;
        pistol.range = 10;
        pistol.apConsumption = 10;
        return pistol;
    }
    
    public static Weapon getWeaponForTests(double range) {
    	Weapon pistol = new Weapon();
        pistol.setName("Test Weapon");
        pistol.damage = 1000;
        pistol.range = range;
        pistol.apConsumption = 1;
        return pistol;
    }
    
    static Weapon getPerfectWeaponForTests() {
		return getWeaponForTests(1000);
    }
}
