/*
 * Single-method contract for applying an update strategy to an UpdateStrategyHelper.
 */
package com.mivazo.showcase.applet.update;

public interface UpdateStrategy {
    
    public void implementStrategy(UpdateStrategyHelper updateStrategyHelper); 
}
