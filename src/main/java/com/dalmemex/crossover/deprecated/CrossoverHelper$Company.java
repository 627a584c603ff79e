package com.dalmemex.crossover.deprecated;

/**
 * ZTE is the only company; fillData handles it with a new ZTE instance.
 */
public enum CrossoverHelper$Company {
    ZTE
}
