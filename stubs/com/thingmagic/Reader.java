// Stand-in for the RFID reader library's Reader type (not served by any registry): a value the peers pass on.
package com.thingmagic;

public class Reader {
}
