package evmetra;

public class Ejemplo {

    // Pasa los argumentos a FirmasPDF como Data e imprime Resp[0] y Resp[1]
    public static void main(String[] args) {
        // Arguments follow the tests' layout: operation name first, then the PDF path.
        String[] Resp = ValidarFirmaPDF.FirmasPDF(args);
        System.out.println(Resp[0]);
        System.out.println(Resp[1]);
    }
}
