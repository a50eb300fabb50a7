package kd.imc.bdm.common.dto.allele;

/** Stand-in for module kd.imc.bdm: a tax platform answer. */
public class AllEleResponseDTO<T> {
    private String errcode;
    private String description;
    private T data;

    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
