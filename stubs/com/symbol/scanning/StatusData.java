// Stand-in for the scanning library's StatusData type (not served by any registry): a value the peers pass on.
package com.symbol.scanning;

public class StatusData {
}
