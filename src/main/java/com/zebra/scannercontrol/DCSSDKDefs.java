package com.zebra.scannercontrol;

/**
 * Values shared by the SDK's calls and events.
 */
public class DCSSDKDefs {

    public enum DCSSDK_RESULT {DCSSDK_RESULT_SUCCESS, DCSSDK_RESULT_FAILURE}

    public enum DCSSDK_CONN_TYPES {DCSSDK_CONNTYPE_BT_NORMAL, DCSSDK_CONNTYPE_BT_LE, DCSSDK_CONNTYPE_USB_CDC}

    public enum DCSSDK_MODE {DCSSDK_MODE_DUAL, DCSSDK_MODE_NIR_ONLY, DCSSDK_MODE_COLOR_ONLY}

    public enum DCSSDK_FU_EVENT_TYPE {DCSSDK_FU_EVENT_SESSION_START, DCSSDK_FU_EVENT_PROGRESS, DCSSDK_FU_EVENT_SESSION_END}

    /**
     * Link the scanner opens after it reads a pairing barcode.
     */
    public enum DCSSDK_BT_PROTOCOL {DCSSDK_BT_PROTOCOL_SSI_CLASSIC, DCSSDK_BT_PROTOCOL_SSI_LE}

    /**
     * What the scanner does with its own settings when it reads a pairing barcode.
     */
    public enum DCSSDK_BT_SCANNER_CONFIG {DCSSDK_BT_KEEP_CURRENT, DCSSDK_BT_SET_FACTORY_DEFAULTS}

    /**
     * Bits of the notifications mask given to dcssdkSubsribeForEvents.
     */
    public enum DCSSDK_EVENT {
        DCSSDK_EVENT_BARCODE(1),
        DCSSDK_EVENT_IMAGE(2),
        DCSSDK_EVENT_VIDEO(4),
        DCSSDK_EVENT_BINARY_DATA(8),
        DCSSDK_EVENT_SESSION_ESTABLISHMENT(16),
        DCSSDK_EVENT_SESSION_TERMINATION(32),
        DCSSDK_EVENT_SCANNER_APPEARANCE(64),
        DCSSDK_EVENT_SCANNER_DISAPPEARANCE(128),
        DCSSDK_EVENT_FIRMWARE_UPDATE(256);

        public final int value;

        DCSSDK_EVENT(int value) {
            this.value = value;
        }
    }

    /**
     * Commands run through the opcode-in-XML calls. The value is the opcode the scanner links switch on.
     */
    public enum DCSSDK_COMMAND_OPCODE {
        DCSSDK_ATTRIBUTE_LIST(1),
        DCSSDK_ATTRIBUTE_GET(2),
        DCSSDK_ATTRIBUTE_GET_NEXT(4),
        DCSSDK_ATTRIBUTE_SET(5),
        DCSSDK_ATTRIBUTE_STORE(6),
        DCSSDK_MGMT_RAW(32),
        DCSSDK_FLASH_RECORD(100),
        DCSSDK_FLASH_STATUS(101),
        DCSSDK_AIM_OFF(2002),
        DCSSDK_AIM_ON(2003),
        DCSSDK_PULL_TRIGGER(2011),
        DCSSDK_RELEASE_TRIGGER(2012),
        DCSSDK_SCAN_DISABLE(2013),
        DCSSDK_SCAN_ENABLE(2014),
        DCSSDK_SEND_FLAGS(2020),
        DCSSDK_CAPTURE_IMAGE(3000),
        DCSSDK_CAPTURE_IMAGE_AND_WAIT(3500),
        DCSSDK_SET_ACTION(6000),
        DCSSDK_UPDATE_FIRMWARE(7002),
        DCSSDK_READ_WEIGHT(7030);

        public final int value;

        DCSSDK_COMMAND_OPCODE(int value) {
            this.value = value;
        }
    }
}
