// Stand-in for the scanning library's ScanDataCollection type (not served by any registry): a value the peers pass on.
package com.symbol.scanning;

public class ScanDataCollection {
}
