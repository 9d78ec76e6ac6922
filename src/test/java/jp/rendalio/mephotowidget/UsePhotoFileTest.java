/*
 * Checks that UsePhotoFile keeps, under an integer key, the sorted image paths of one folder. Keys
 * are independent: they can be added in any order, and deleting one leaves the others.
 * addFileList0 returns the key, or -1 when the path is not a folder. The order is plain character
 * order, so "C.PNG" sorts before "a.jpeg".
 */
package jp.rendalio.mephotowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsePhotoFileTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    @Test
    public void keepsEachFoldersSortedImageFilesUnderAKey() throws Exception {
        File first = folders.newFolder("first");
        // Mixed case and extensions; only the first three sorted positions are asserted.
        for (String name : new String[] { "b.png", "a.jpeg", "C.PNG", "d.jpg", "e.txt" }) {
            new File(first, name).createNewFile();
        }
        File second = folders.newFolder("second");
        new File(second, "x.png").createNewFile();
        UsePhotoFile photoFile = new UsePhotoFile();

        // Key 3 is added first, so keys need not start at 0 or arrive in order.
        assertEquals(3, photoFile.addFileList0(3, second.getPath()));
        assertEquals(0, photoFile.addFileList0(0, first.getPath()));
        // Uppercase letters come before lowercase in character order, giving C.PNG, then a.jpeg,
        // then b.png.
        assertEquals(new File(first, "C.PNG").getPath(), photoFile.getFilePath(0, 0));
        assertEquals(new File(first, "a.jpeg").getPath(), photoFile.getFilePath(0, 1));
        assertEquals(new File(first, "b.png").getPath(), photoFile.getFilePath(0, 2));
        assertEquals(new File(second, "x.png").getPath(), photoFile.getFilePath(3, 0));
        assertTrue(photoFile.isKeyStored(0));
        assertTrue(photoFile.isKeyStored(3));
        assertFalse(photoFile.isKeyStored(1));

        // Deleting key 0 must leave key 3 intact.
        photoFile.deleteFileList(0);
        assertFalse(photoFile.isKeyStored(0));
        assertEquals(new File(second, "x.png").getPath(), photoFile.getFilePath(3, 0));
    }

    @Test
    public void pathThatIsNotAFolderAddsNothing() throws Exception {
        UsePhotoFile photoFile = new UsePhotoFile();
        // Key 0 is filled first, so the store is not empty when the failing add for key 1 is
        // checked.
        photoFile.addFileList0(0, folders.newFolder("kept").getPath());
        assertEquals(-1, photoFile.addFileList0(1, folders.newFile("a.png").getPath()));
        assertFalse(photoFile.isKeyStored(1));
    }
}
