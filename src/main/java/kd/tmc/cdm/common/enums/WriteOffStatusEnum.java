/*
 * The write-off statuses of a trade bill: none, partly, fully and in process.
 */
package kd.tmc.cdm.common.enums;

/**
 * Write-off status of a trade bill (writeoffstatus).
 */
public enum WriteOffStatusEnum {
    INIT("A"),
    PART("B"),
    DONE("C"),
    PROCESS("J");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
