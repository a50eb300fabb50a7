package kd.imc.bdm.common.constant;

/** Stand-in for module kd.imc.bdm: invoice file types. */
public enum FileType {
    XML("xml"), PDF("pdf"), OFD("ofd"), JPG("jpg");

    private final String fileExtension;

    FileType(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
