package net.vellaren.file.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.vellaren.TestFiles;
import net.vellaren.file.entity.FileTree;
import net.vellaren.file.service.ListFileService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DelSvnFileTest {

	static Path svnTree(Path root) throws Exception {
		// .svn folders sit at the root, in src and in src/pkg, so deletion must reach every depth.
		TestFiles.write(root, ".svn/entries", ".svn/pristine/ab/x.svn-base", "src/A.java",
				"src/.svn/wc.db", "src/pkg/.svn/entries", "src/pkg/B.java", "doc/readme.txt");
		return root;
	}

	static List<String> left(Path root) throws Exception {
		try (Stream<Path> s = Files.walk(root)) {
			// Separators are turned into '/' and the list is sorted, so the comparison is the same
			// on every OS. "" is the root itself.
			return s.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
					.sorted().collect(Collectors.toList());
		}
	}

	static final List<String> KEPT = List.of("", "doc", "doc/readme.txt", "src", "src/A.java", "src/pkg",
			"src/pkg/B.java");

	@Test
	void fileToolsDelSvnRemovesEverySvnFolder(@TempDir Path tmp) throws Exception {
		FileTree ft = new FileTree(svnTree(tmp).toFile(), null);
		// fillChildren must run first, because delSvn works only on the tree it has built.
		DelSvnFile.fillChildren(ft);
		DelSvnFile.delSvn(ft);
		assertEquals(KEPT, left(tmp));
	}

	@Test
	void modulesToolsDelSvnRemovesEverySvnFolder(@TempDir Path tmp) throws Exception {
		FileTree ft = new FileTree(svnTree(tmp).toFile(), null);
		// Both DelSvnFile classes must leave the same result.
		net.vellaren.modules.tools.DelSvnFile.fillChildren(ft);
		net.vellaren.modules.tools.DelSvnFile.delSvn(ft);
		assertEquals(KEPT, left(tmp));
		assertFalse(Files.exists(tmp.resolve("src/pkg/.svn")));
	}

	@Test
	void listFileServiceCountsEveryFileAndFolder(@TempDir Path tmp) throws Exception {
		ListFileService service = new ListFileService();
		FileTree tree = service.fillChildren(new FileTree(svnTree(tmp).toFile(), null));
		// the root and 15 entries below it
		assertEquals(16, service.loopAllFile(tree).size());
		assertEquals(15, service.getFileNum());
	}
}
