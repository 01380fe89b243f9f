package com.ralvetec.fakecall.common;

/**
 * One of the in-call screens FakeCallReceiver picks for a device; it shows the V6 screen.
 */
public class CallingUIV16Activity extends CallingUIV6Activity {
}
