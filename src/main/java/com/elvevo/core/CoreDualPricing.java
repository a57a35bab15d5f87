/*
 * Holds a dual-pricing offer: a choice rate, flags for whether it was offered and applied, and an
 * alternative tender; it is Serializable so it can be stored or passed as a byte stream.
 */
package com.elvevo.core;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A class for encapsulating information from a prepare transaction response received from Core.
 * <br/><br/>
 *
 */
public class CoreDualPricing implements Serializable{
    private BigDecimal choiceRate;
    /**
     * Boxed flags default to false, but the setters accept null, so the getters can return null.
     */
    private Boolean offered = false;
    private Boolean applied = false;
    private CoreAlternativeTender alternativeTender;
    
    public CoreDualPricing() {
    }
    

    /**
     * The primitive offered argument is autoboxed; applied is not set here and keeps its false
     * default.
     */
    public CoreDualPricing(BigDecimal choiceRate, boolean offered, CoreAlternativeTender alternativeTender) {
        
        this.choiceRate = choiceRate;
        this.offered = offered;
        this.alternativeTender = alternativeTender;
    }
    
    public BigDecimal getChoiceRate() {
        return this.choiceRate;
    }
    
    public void setChoiceRate(BigDecimal rate) {
        this.choiceRate = rate;
    }
    
    public Boolean getOffered() {
        return this.offered;
    }
    
    public void setOffered(Boolean offered) {
        this.offered = offered;
    }
    
    public CoreAlternativeTender getAlternativeTender() {
        return this.alternativeTender;
    }
    
    public void setAlternativeTender(CoreAlternativeTender alternativeTender) {
        this.alternativeTender = alternativeTender;
    }
    
    public Boolean getApplied() {
        return this.applied;
    }
    
    public void setApplied(Boolean applied) {
        this.applied = applied;
    }
}
