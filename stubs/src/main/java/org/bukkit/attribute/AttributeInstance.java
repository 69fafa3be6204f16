// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit.attribute;

/** The stand-in keeps a base value only: no modifiers. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }
    public void setBaseValue(double value) { this.baseValue = value; }
    public double getValue() { return baseValue; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
}
