// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the EW300 driver, which takes the same calls as the EW100 one.
package com.api.ew300;

public class Endeavour extends com.api.ew100.Endeavour
{
}
