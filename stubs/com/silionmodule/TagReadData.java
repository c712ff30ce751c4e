// Stand-in for the RFID module library's tag type (not served by any registry): a value the peers pass on.
package com.silionmodule;

public class TagReadData {
}
