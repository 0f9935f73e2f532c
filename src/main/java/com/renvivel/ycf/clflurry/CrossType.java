/*
 * Enumerates constants that each carry a fixed string, returned by getType, which is the
 * constant's own name in lowercase, such as ycf_notice for YCF_NOTICE.
 */
package com.renvivel.ycf.clflurry;

public enum CrossType {
    YCF_ANIMAL("ycf_animal"),

    YCF_SHARE_FUNCAM("ycf_share_funcam"),

    YCF_SHARE_PHOTOFUN("ycf_share_photofun"),

    YCF_SHARE_FUNCAM_BCM("ycf_share_funcam_bcm"),

    YCF_SHARE_PHOTOFUN_BCM("ycf_share_photofun_bcm"),

    YCF_NOTICE("ycf_notice");

    private final String type;

    private CrossType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
