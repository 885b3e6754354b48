// Stand-in for the tuner maker's USB SDK (IT9300 bridge + demodulator driver), not the real SDK:
// the TS reader, com.api.Bus.Datagram inherited.
package com.api.ew100;

public class Bus extends com.api.Bus
{
}
