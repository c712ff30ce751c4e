package com.gardazo.xpos.otg;

/**
 * Register values of the CH34x chips, shared by Ch340Driver and Ch34xPort.
 */
final class Ch34x {
    private Ch34x() {
    }

    // baud register: the 16-bit factor complement of 1532620800 / baud with its prescaler
    static int baudValue(int baudRate) {
        long factor = 1532620800L / baudRate;
        int divisor = 3;
        while (factor > 0xFFF0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        factor = 0x10000 - factor;
        return (int) ((factor & 0xFF00) | divisor);
    }

    // line control register: receive and transmit on, data bits 5..8, parity, stop bits
    static int lineControl(int dataBits, int stopBits, int parity) {
        int lcr = 0xC0 | (dataBits - 5);
        if (parity != 0) {
            lcr |= 0x08 | (parity == 2 ? 0x10 : 0);
        }
        if (stopBits == 2) {
            lcr |= 0x04;
        }
        return lcr;
    }
}
