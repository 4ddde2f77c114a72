/*
 * Reduces a list of result files to one by merging them two at a time, round after round. Each
 * merge streams both files line by line, and the converter decides whether two lines share a key,
 * writing either their combined bean or the smaller side alone, so the inputs are expected to be
 * ordered by that comparison. Configuration comes from the MergeResultFileFirstPart passed in, and
 * fileNameCount numbers every output across rounds.
 */
package com.welderio.hbase.coprocessor.merge.file;

import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.merge.AbstractResultBeanFileFormatConvert;
import com.welderio.hbase.coprocessor.merge.strategy.MergeTwoResultStrategy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeResultFileSecondPart {
	private static final Logger logger = LoggerFactory
			.getLogger(MergeResultFileSecondPart.class);

	/**
	 * Never reset, so output names stay unique across recursion levels and across repeated calls
	 * on the same instance.
	 */
	private int fileNameCount;
	private AbstractResultBeanFileFormatConvert fileConvert;
	private MergeResultFileFirstPart firstPart;

	public MergeResultFileSecondPart(
			AbstractResultBeanFileFormatConvert fileConvert,
			MergeResultFileFirstPart firstPart) {
		super();
		this.fileConvert = fileConvert;
		this.firstPart = firstPart;
	}

	/**
	 * Recurses until at most one name remains. Five files give three after the first round (two
	 * merged plus the leftover), two after the second and one after the third. An empty list comes
	 * back empty.
	 */
	public List<String> mergeTwoFileName(String tempFileName,
			List<String> lists) {

		List<String> fileLists = executeMergeFileName(tempFileName, lists);

		if (fileLists.size() <= 1) {
			logger.info("merge file finish!");
			return fileLists;
		}
		logger.info("merge files:" + fileLists.size());

		return mergeTwoFileName(tempFileName, fileLists);
	}

	protected List<String> executeMergeFileName(String tempFileName,
			List<String> lists) {

		// Merges count pairs from the front of the list and appends whatever is left over, at most
		// one name, unchanged.
		int count = lists.size() / 2;

		int i = 0;

		List<String> fileNames = new ArrayList<>();
		while (i < count) {

			String fileName = tempFileName + fileNameCount;

			// mergeTwoFile may return an input path instead of the new name when an input is
			// missing.
			fileName = mergeTwoFile(fileName, lists.get(0), lists.get(1));

			// Removing the front twice moves the next pair to indexes 0 and 1. This consumes the
			// caller's list, including the list passed in by MergeFilePartResultBean.
			lists.remove(0);
			lists.remove(0);

			fileNames.add(fileName);

			i++;
			fileNameCount++;
		}

		for (String list : lists) {
			fileNames.add(list);
		}

		return fileNames;
	}

	protected String mergeTwoFile(String mergeFileName,
			String leftFileNameAndPath, String rightFileNameAndPath) {

		BufferedWriter bufferedWriter = null;
		BufferedReader leftBrInputStream = null;
		BufferedReader rightBrInputStream = null;
		try {

			Path path = new Path(mergeFileName);
			FileSystem fs = FileSystem.get(URI.create(mergeFileName),
					firstPart.getConfig());
			// The output is created, overwriting any old file, before either input is checked, so
			// the returned merge name exists even when both inputs are missing.
			bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(fs.create(path, true)));

			FileSystem leftFs = FileSystem.get(
					URI.create(leftFileNameAndPath), firstPart.getConfig());
			Path leftPath = new Path(leftFileNameAndPath);

			FileSystem rightFs = FileSystem.get(
					URI.create(rightFileNameAndPath), firstPart.getConfig());
			Path rightPath = new Path(rightFileNameAndPath);

			// 兩個檔案都存在
			if (leftFs.exists(leftPath) && rightFs.exists(rightPath)) {
				InputStream leftInputStream = leftFs.open(leftPath);
				leftBrInputStream = new BufferedReader(
						new InputStreamReader(leftInputStream));

				InputStream rightInputStream = rightFs.open(rightPath);
				rightBrInputStream = new BufferedReader(
						new InputStreamReader(rightInputStream));

				mergeTwoFileLogic(leftBrInputStream, rightBrInputStream,
						bufferedWriter);

				leftBrInputStream.close();
				leftInputStream.close();

				rightBrInputStream.close();
				rightInputStream.close();

				bufferedWriter.close();

				return mergeFileName;
				// 左邊存在，右邊不存在
			} else if (leftFs.exists(leftPath) && !rightFs.exists(rightPath)) {
				return leftFileNameAndPath;
				// 兩個都不存在
			} else if (!leftFs.exists(leftPath) && !rightFs.exists(rightPath)) {
				return mergeFileName;
				// 左邊不存在，右邊存在
			} else if (!leftFs.exists(leftPath) && rightFs.exists(rightPath)) {
				return rightFileNameAndPath;
			}

			return mergeFileName;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// closes what is still open when an input is missing or the merge throws
			IOUtils.cleanup(null, leftBrInputStream, rightBrInputStream, bufferedWriter);
		}

	}

	/**
	 * Walks both readers in step like a merge of two sorted lists, using fileConvert's equals,
	 * less and greater tests on whole lines. Step 1 runs while both readers report ready. The
	 * later loops drain whichever side still has lines, with leftFlag and rightFlag recording
	 * whether the other side's held last line still needs handling.
	 */
	protected void mergeTwoFileLogic(BufferedReader leftBrInputStream,
			BufferedReader rightBrInputStream, BufferedWriter bufferedWriter) {
		try {

			String leftString = "";
			String rightString = "";

			boolean leftFlag = true;
			boolean rightFlag = true;

			// 步驟1
			while (leftBrInputStream.ready() && rightBrInputStream.ready()) {

				// ============== 更新左右元素 START ==============

				// 相等, 左右元素更新
				if (this.fileConvert.compareLeftAndRightEquals(leftString,
						rightString)) {
					// Advancing only the smaller side, or both on a tie, keeps the two readers
					// aligned by key. A key present on one side only is then written alone by the
					// branches below.
					leftString = leftBrInputStream.readLine();
					rightString = rightBrInputStream.readLine();

				} else if (this.fileConvert.compareLeftAndRightLess(leftString,
						rightString)) {
					leftString = leftBrInputStream.readLine();

				} else if (this.fileConvert.compareLeftAndRightGreater(
						leftString, rightString)) {
					rightString = rightBrInputStream.readLine();
				}

				// ============== 更新左右元素 END ==============

				if (this.fileConvert.compareLeftAndRightEquals(leftString,
						rightString)) {

					// 相等,收集左右結果集
					mergeLeftAndRightResultBeanAndWriteToFile(leftString,
							rightString, bufferedWriter);

				} else if (this.fileConvert.compareLeftAndRightLess(leftString,
						rightString)) {
					// 左小,收集左結果集
					mergeLeftAndRightResultBeanAndWriteToFile(leftString, "",
							bufferedWriter);

					// 左右資料皆已讀完
					if (!leftBrInputStream.ready() && !rightBrInputStream.ready()) {
						// 右大，收集右結果集
						mergeLeftAndRightResultBeanAndWriteToFile("",
								rightString, bufferedWriter);
					}

				} else if (this.fileConvert.compareLeftAndRightGreater(
						leftString, rightString)) {
					// 右小,收集右結果集
					mergeLeftAndRightResultBeanAndWriteToFile("", rightString,
							bufferedWriter);

					// 左右資料皆已讀完
					if (!leftBrInputStream.ready() && !rightBrInputStream.ready()) {
						// 左大,收集左結果集
						mergeLeftAndRightResultBeanAndWriteToFile(leftString,
								"", bufferedWriter);
					}

				}

			}

			// 步驟2,左或右的最後一筆資料
			String otherLeftString = "";
			String otherRightString = "";
			// Drains the left file. While leftFlag is set, new left lines smaller than the held
			// right line are written alone, and the first equal or greater left line also writes
			// the right line and clears leftFlag. After that, remaining left lines are copied
			// alone.
			while (leftBrInputStream.ready()) {
				// 若右有最後一筆資料，則依下列條件比較
				if (rightFlag
						&& this.fileConvert.compareLeftAndRightGreater(
								leftString, rightString)) {
					// 左大
					mergeLeftAndRightResultBeanAndWriteToFile(leftString, "",
							bufferedWriter);
					// The held lines were already compared in step 1, so only the left line is
					// written here and both flags are cleared. The rest of the left file then goes
					// through the copy-alone branch.
					rightFlag = false;
					leftFlag = false;
				} else if (rightFlag
						&& this.fileConvert.compareLeftAndRightEquals(
								leftString, rightString)) {
					// 相等
					rightFlag = false;
					leftFlag = false;
				} else {

					if (leftFlag) {
						otherLeftString = leftBrInputStream.readLine();

						if (this.fileConvert.compareLeftAndRightEquals(
								otherLeftString, rightString)) {
							// 相等
							mergeLeftAndRightResultBeanAndWriteToFile(
									otherLeftString, rightString, bufferedWriter);
							leftFlag = false;
						} else if (this.fileConvert
								.compareLeftAndRightGreater(otherLeftString,
										rightString)) {
							// 左大
							mergeLeftAndRightResultBeanAndWriteToFile("",
									rightString, bufferedWriter);
							mergeLeftAndRightResultBeanAndWriteToFile(
									otherLeftString, "", bufferedWriter);
							leftFlag = false;
						} else if (this.fileConvert.compareLeftAndRightLess(
								otherLeftString, rightString)) {
							// 左小
							mergeLeftAndRightResultBeanAndWriteToFile(
									otherLeftString, "", bufferedWriter);
						}
					} else {
						otherLeftString = leftBrInputStream.readLine();
						mergeLeftAndRightResultBeanAndWriteToFile(
								otherLeftString, "", bufferedWriter);
					}
				}
			}

			// If the left drain read lines while leftFlag stayed set, the held right line is
			// written here, merged with the last left line when their keys are equal.
			if (!otherLeftString.equals("")) {

				if (leftFlag) {
					if (this.fileConvert.compareLeftAndRightEquals(
							otherLeftString, rightString)) {
						// 相等
						mergeLeftAndRightResultBeanAndWriteToFile(
								otherLeftString, rightString, bufferedWriter);
					} else {
						// 不相等
						mergeLeftAndRightResultBeanAndWriteToFile("",
								rightString, bufferedWriter);
					}
				}
			}

			// Mirror of the left drain for the right file. Right lines smaller than the held left
			// line are written alone, and the first equal or greater one also writes the left line
			// and clears rightFlag.
			while (rightBrInputStream.ready()) {
				// 若左有最後一筆資料，則依下列條件比較
				if (leftFlag
						&& this.fileConvert.compareLeftAndRightLess(leftString,
								rightString)) {
					// 右大
					mergeLeftAndRightResultBeanAndWriteToFile("", rightString,
							bufferedWriter);
					rightFlag = false;
					leftFlag = false;
				} else if (leftFlag
						&& this.fileConvert.compareLeftAndRightEquals(leftString,
								rightString)) {
					// 相等
					rightFlag = false;
					leftFlag = false;
				} else {
					if (rightFlag) {
						otherRightString = rightBrInputStream.readLine();

						if (this.fileConvert.compareLeftAndRightEquals(
								leftString, otherRightString)) {
							// 相等
							mergeLeftAndRightResultBeanAndWriteToFile(
									leftString, otherRightString, bufferedWriter);
							rightFlag = false;
						} else if (this.fileConvert.compareLeftAndRightGreater(
								leftString, otherRightString)) {
							// 左大
							mergeLeftAndRightResultBeanAndWriteToFile("",
									otherRightString, bufferedWriter);
						} else if (this.fileConvert.compareLeftAndRightLess(
								leftString, otherRightString)) {
							// 左小
							mergeLeftAndRightResultBeanAndWriteToFile(
									leftString, "", bufferedWriter);
							mergeLeftAndRightResultBeanAndWriteToFile("",
									otherRightString, bufferedWriter);
							rightFlag = false;
						}
					} else {
						otherRightString = rightBrInputStream.readLine();
						mergeLeftAndRightResultBeanAndWriteToFile("",
								otherRightString, bufferedWriter);
					}
				}
			}

			// Same closing step for the right side: the held left line is written, merged with the
			// last right line when their keys are equal.
			if (!otherRightString.equals("")) {
				if (rightFlag) {
					if (this.fileConvert.compareLeftAndRightEquals(leftString,
							otherRightString)) {
						// 相等
						mergeLeftAndRightResultBeanAndWriteToFile(leftString,
								otherRightString, bufferedWriter);
					} else {
						// 不相等
						mergeLeftAndRightResultBeanAndWriteToFile(leftString,
								"", bufferedWriter);
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Converts each line, where "" marks the side that has no line for this key, combines the two
	 * beans with a fresh MergeTwoResultStrategy and appends the result to the output.
	 */
	private void mergeLeftAndRightResultBeanAndWriteToFile(String leftString,
			String rightString, BufferedWriter bufferedWriter) {

		ResultBean leftResultBean = this.fileConvert
				.convertToResultBean(leftString);

		ResultBean rightResultBean = this.fileConvert
				.convertToResultBean(rightString);

		MergeTwoResultStrategy twoResultFile = new MergeTwoResultStrategy();

		ResultBean resultBean = twoResultFile.mergeResultBean(leftResultBean,
				rightResultBean);
		this.fileConvert.resultBeanWriteToFile(bufferedWriter, resultBean);

	}

}
