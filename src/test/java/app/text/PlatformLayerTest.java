/*
 * Checks small helpers under Robolectric: JsonReader2.getString, BaseFile.deleteFolder, cloning a
 * RavArrayListSerializable, and TextFiles.readText. Each works on files in a TemporaryFolder that
 * JUnit removes after the test.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.canvas.TextFiles;
import files.BaseFile;
import jsonutil.JsonReader2;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

/** The helpers pass reading and storage rest on: JSON fields, folder removal, pass lists, text files. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingOrNullJsonStringReadsAsEmpty() throws Exception {
        // altText is present with a JSON null, and messageEncoding is absent; both must read as an
        // empty string.
        JSONObject barcode = new JSONObject("{\"format\":\"PKBarcodeFormatQR\",\"altText\":null}");
        assertEquals("PKBarcodeFormatQR", JsonReader2.getString(barcode, "format"));
        assertTrue(JsonReader2.getString(barcode, "messageEncoding").equals(""));
        assertTrue(JsonReader2.getString(barcode, "altText").equals(""));
    }

    @Test
    public void deleteFolderRemovesAPassFolderWithItsContents() throws Exception {
        // newFolder creates passes/pass1/en.lproj in one call, so the tree is three levels deep,
        // with files at two of those levels.
        File lproj = tmp.newFolder("passes", "pass1", "en.lproj");
        new LocalFile(new File(lproj, "pass.strings").getPath()).writeText("\"a\" = \"b\";");
        new LocalFile(tmp.getRoot() + "/passes/pass1/pass.json").writeText("{}");
        LocalFile passes = new LocalFile(tmp.getRoot() + "/passes");

        BaseFile.deleteFolder(passes);

        assertFalse(passes.exists());
        // Only the named folder goes; its parent, the temporary root, stays.
        assertTrue(tmp.getRoot().exists());
    }

    @Test
    public void passListCloneIsAnIndependentListOfItsOwnType() {
        RavArrayListSerializable list = new RavArrayListSerializable();
        list.addAll(Arrays.asList("b", "a"));

        // The cast holds because clone returns the list's own type. Reversing the copy leaves the
        // original in its order b, a.
        RavArrayList copy = (RavArrayList) list.clone();
        Collections.reverse(copy);

        assertEquals(Arrays.asList("a", "b"), copy);
        assertEquals(Arrays.asList("b", "a"), list);
        // getCount agrees with the list's size of two.
        assertEquals(2, copy.getCount());
    }

    @Test
    public void passTextIsReadAsUtf8() throws Exception {
        File json = tmp.newFile("pass.json");
        try (FileOutputStream out = new FileOutputStream(json)) {
            // The text is written as UTF-8 bytes, so getting equal text back shows that readText
            // decodes UTF-8.
            out.write("{\"organizationName\":\"Zürich Öffis\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"organizationName\":\"Zürich Öffis\"}", TextFiles.readText(json.getPath()));
    }
}
