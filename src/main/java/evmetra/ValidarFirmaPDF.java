/*
 * Reads every signature field of a PDF with iText, verifies each one's PKCS#7 data, and collects
 * its name, validity, signer subject attributes and signing date into a map keyed by position.
 * FirmasPDF wraps that map as a Gson JSON string in a result array: "1" on success, "-1" with the
 * exception text, or "-2" when fewer than two arguments arrive.
 */
package evmetra;

import com.google.gson.Gson;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidarFirmaPDF {

    // Data[1] es la ruta del PDF; Resp[0] es el codigo de resultado y Resp[1] el JSON o el error
    public static String[] FirmasPDF(String[] Data) {

        // Only slots 0 and 1 are ever filled; slots 2 and 3 stay null.
        String[] Resp = new String[4];
        // Data[0] is never read; only Data[1] is used.
        if ((Data != null) && (Data.length >= 2)) {
            try {
                Gson gson = new Gson();
                String Firmas = gson.toJson(ValidarFirmaPDF.LeerFirmasPdf(Data[1]));
                Resp[0] = "1";
                Resp[1] = Firmas;
                return Resp;
            } catch (Exception e) {
                Resp[0] = "-1";
                Resp[1] = e.toString();
            }
        } else {
            Resp[0] = "-2";
            Resp[1] = "Parametros Incompletos";
        }
        return Resp;
    }
    // Devuelve, por cada firma del PDF, su nombre, estado, atributos del sujeto y fecha de firma
    public static Map LeerFirmasPdf(String pdfPath) throws Exception {
        Map<Integer,Map> Firmas = new HashMap<Integer,Map>();
        Map<String, String> DataSignature = new HashMap<String, String>();
        // Runs on every call; addProvider leaves the provider list unchanged when BouncyCastle is
        // already installed.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        PdfReader reader = new PdfReader(pdfPath);
        AcroFields fields = reader.getAcroFields();
        List<String> names = fields.getSignatureNames();
        int CountFirma = 0;
        for (String name : names) {
            // A fresh map per signature, so each entry in Firmas holds its own data.
            DataSignature = new HashMap<String, String>();
            DataSignature.put("NameFirma",name);
            PdfPKCS7 pkcs7 = fields.verifySignature(name);
            // A failed check is recorded as "Invalido" and the loop goes on to the next signature.
            if (pkcs7.verify()) {
               DataSignature.put("Estado","Valido");
            } else {
                DataSignature.put("Estado","Invalido");
            }
            Certificate[] certs = pkcs7.getSignCertificateChain();
            // The first certificate in the chain is taken as the signer's.
            X509Certificate x509cert = (X509Certificate)certs[0];
            Principal subjectDN = x509cert.getSubjectDN();
            String subjectPrincipal = subjectDN.getName();
            // Splits on commas not preceded by a backslash, so "CN=Ana\, P, O=X" yields "CN=Ana\,
            // P" and "O=X"; the replaceAll below turns the value into "Ana, P".
            for(String attribute : subjectPrincipal.split("(?<!\\\\),\\s*")) {
                // Limit 2 keeps any further '=' inside the value; parts without '=' are skipped.
                String[] Data = attribute.split("=", 2);
                if (Data.length > 1) {
                    DataSignature.put(Data[0],Data[1].replaceAll("\\\\(.)", "$1"));
                }
            }
            Calendar signDate = pkcs7.getSignDate();
            DataSignature.put("FechaFirma",signDate.getTime().toString());
            // Keys run 0, 1, 2… in the order getSignatureNames returned.
            Firmas.put(CountFirma,DataSignature);
            CountFirma++;
        }
        reader.close();
        return Firmas;
    }
}
