/*
 * Keeps two lists over the same buffers, one indexed by ID and one in output order, so an insert
 * can find its anchor by ID and place the new buffer just before it.
 */
package jp.fenvalor.cti.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 断片をメモリ上に保持し、finishで順に出力ストリームに書き出します。
 */
public class FileContentBuilder implements ContentBuilder {
	private final OutputStream out;
	// IDの順
	private final List<ByteArrayOutputStream> fragments = new ArrayList<>();
	// 出力の順
	private final List<ByteArrayOutputStream> order = new ArrayList<>();
	private long length = 0;

	public FileContentBuilder(OutputStream out) {
		this.out = out;
	}

	public void addFragment() {
		order.add(createFragment());
	}

	public void insertFragmentBefore(int anchorId) {
		// indexOf matches by identity, since ByteArrayOutputStream does not override equals; an
		// unknown anchorId throws from get. Example: after two adds (IDs 0 and 1), inserting
		// before 1 creates ID 2 and output order 0, 2, 1.
		int index = order.indexOf(fragments.get(anchorId));
		order.add(index, createFragment());
	}

	private ByteArrayOutputStream createFragment() {
		ByteArrayOutputStream fragment = new ByteArrayOutputStream();
		fragments.add(fragment);
		return fragment;
	}

	public void write(int id, byte[] b, int off, int len) {
		fragments.get(id).write(b, off, len);
		// Counts every byte written to any fragment, so the total is final only after the last
		// write.
		length += len;
	}

	/**
	 * 全ての断片を書き出してフラッシュします。出力ストリームは閉じません。
	 */
	public void finish() throws IOException {
		for (ByteArrayOutputStream fragment : order) {
			fragment.writeTo(out);
		}
		out.flush();
	}

	/**
	 * @return 結果のバイト数
	 */
	public long getLength() {
		return length;
	}
}
