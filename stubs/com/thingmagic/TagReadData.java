// Stand-in for the RFID reader library's TagReadData type (not served by any registry): a value the peers pass on.
package com.thingmagic;

public class TagReadData {
}
