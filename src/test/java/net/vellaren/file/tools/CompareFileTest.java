package net.vellaren.file.tools;

import static net.vellaren.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.vellaren.file.entity.CompareResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareFileTest {

	@Test
	void oneSidedFolderIsOneEntryAndSharedFilesAreSame(@TempDir Path tmp) throws Exception {
		Path left = tmp.resolve("left");
		Path right = tmp.resolve("right");
		write(left, "a.txt", "same/x.txt", "onlyLeft/y.txt", "onlyLeft/z/w.txt", "ab.txt");
		write(right, "a.txt", "same/x.txt", "b.txt", "onlyRight/q.txt", "ab.txt");
		// "ab" is an empty folder that exists on the left side only.
		Files.createDirectories(left.resolve("ab"));

		CompareResult cr = CompareFile.compare(left.toString(), right.toString());

		String s = File.separator;
		// Entries are relative to each root and begin with the platform separator. A folder found
		// on one side only is listed once, without its contents.
		assertEquals(Set.of(s + "onlyLeft", s + "ab"), cr.getLeftMore());
		assertEquals(Set.of(s + "b.txt", s + "onlyRight"), cr.getRightMore());
		// "ab.txt" stays a shared file although the left has a folder "ab"
		assertEquals(Set.of(s + "a.txt", s + "same" + s + "x.txt", s + "ab.txt"), cr.getSameFiles());
	}
}
