/*
 * Callback that ListFile.saveAll calls once for each StoreFile it builds.
 */
package net.vellaren.file.service.es;

import net.vellaren.file.entity.StoreFile;

public interface IFileMapper {

	void save(StoreFile fileEntity);

}
