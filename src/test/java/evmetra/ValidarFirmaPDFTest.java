/*
 * Tests ValidarFirmaPDF.FirmasPDF, which takes an argument array whose second element is a PDF
 * path and returns a string array with a status code first and a text result second. The helper
 * builds a one-page PDF in memory, makes an RSA key pair and a self-signed certificate, and writes
 * a detached CMS signature into a temporary file. Each test calls FirmasPDF on such a file, or on
 * bad input, and checks the code or searches the returned JSON text for expected fragments.
 */
package evmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

public class ValidarFirmaPDFTest {

    // Escribe un PDF de una pagina firmado con un certificado autofirmado
    static File PdfFirmado() throws Exception {
        ByteArrayOutputStream Pdf = new ByteArrayOutputStream();
        Document Documento = new Document();
        PdfWriter.getInstance(Documento, Pdf);
        Documento.open();
        Documento.add(new Paragraph("Contrato"));
        Documento.close();
        KeyPairGenerator Generador = KeyPairGenerator.getInstance("RSA");
        Generador.initialize(2048);
        KeyPair Llaves = Generador.generateKeyPair();
        // The backslash escapes the comma inside the O value so it stays one attribute; the
        // valid-signature test expects it back without the backslash.
        X500Name Sujeto = new X500Name("CN=Ana Perez,O=Evmetra\\, S.A.");
        Date Hoy = new Date();
        // Issuer equals subject, so the certificate is self-signed, and its validity starts and
        // ends at the same instant.
        Certificate Certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(Sujeto, BigInteger.ONE, Hoy, Hoy, Sujeto, Llaves.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(Llaves.getPrivate())));
        File Archivo = File.createTempFile("firmado", ".pdf");
        Archivo.deleteOnExit();
        // The null character keeps the source PDF version, and the signed copy goes straight into
        // the temporary file.
        PdfStamper Stamper = PdfStamper.createSignature(new PdfReader(Pdf.toByteArray()), new FileOutputStream(Archivo), '\0');
        // The leading test expects this field under the name Signature1 and a signing date in the
        // result.
        MakeSignature.signDetached(Stamper.getSignatureAppearance(), new BouncyCastleDigest(), new PrivateKeySignature(Llaves.getPrivate(), "SHA256", null), new Certificate[] {Certificado}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return Archivo;
    }

    // Un PDF firmado da "1" y el JSON de su firma valida
    @Test
    public void LeeFirmaValida() throws Exception {
        String[] Resp = ValidarFirmaPDF.FirmasPDF(new String[] {"FirmasPDF", PdfFirmado().getPath()});
        assertEquals("1", Resp[0]);
        for (String Parte : new String[] {"\"NameFirma\":\"Signature1\"", "\"Estado\":\"Valido\"", "\"CN\":\"Ana Perez\"", "\"O\":\"Evmetra, S.A.\"", "FechaFirma"}) {
            assertTrue(Resp[1], Resp[1].contains(Parte));
        }
    }

    // Un byte cambiado del rango firmado da "Invalido"
    @Test
    public void FirmaAlterada() throws Exception {
        File Archivo = PdfFirmado();
        byte[] Bytes = Files.readAllBytes(Archivo.toPath());
        // Byte 11 lies in the file header, which the first signed byte range covers from offset 0,
        // so the digest no longer matches.
        Bytes[11]++;
        Files.write(Archivo.toPath(), Bytes);
        assertTrue(ValidarFirmaPDF.FirmasPDF(new String[] {"FirmasPDF", Archivo.getPath()})[1].contains("\"Estado\":\"Invalido\""));
    }

    // Parametros incompletos dan "-2" y un archivo inexistente "-1"
    @Test
    public void Errores() {
        // With only one element, the path argument is missing.
        assertEquals("-2", ValidarFirmaPDF.FirmasPDF(new String[] {"FirmasPDF"})[0]);
        assertEquals("-1", ValidarFirmaPDF.FirmasPDF(new String[] {"FirmasPDF", "no-existe.pdf"})[0]);
    }
}
