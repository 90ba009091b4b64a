/*
 * Maintains two directories of downloaded audio chunks, the soup and the soup cache, both located
 * through MusicFiles. Files are recognised by their last dot-separated extension: an .mp3 file
 * holds a chunk, and its .download and .data companions use the full mp3 file name as their stem.
 * ChunkNamesAndSizes gathers the valid, non-empty mp3 chunks of a directory, or parses a list of
 * "name=size" strings, into a name-sorted set. It combines such sets by name and then moves or
 * deletes the matching files, while SizeAndCount reports totals.
 */
package com.zensanex.android;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Managing the soup directory of downloaded audio chunks, and the
 * soup-cache directory that chunks can be moved to and from.
 */

class Soup
{
	//  Emptying

	static void emptySoupDirectory()
	{
		emptyDirectory(MusicFiles.soupDirectory());
	}

	static void emptyCacheDirectory()
	{
		emptyDirectory(MusicFiles.soupCacheDirectory());
	}

	/**
	 * Deletes only files whose last extension is mp3, data or download, so "abc.mp3.data" is
	 * removed while "notes.txt" and names with no dot stay; subdirectories are not entered, and a
	 * null directory does nothing.
	 */
	private static void emptyDirectory(File soupDirectory)
	{
		if (soupDirectory == null)
			return;

		for (File file : soupDirectory.listFiles())
		{
			if (file.isFile())
			{
				String[] parts = file.getName().split("\\.");

				if (parts.length < 2)
					continue;

				String extension = parts[parts.length - 1];

				if (extension.equals("mp3") || extension.equals("data") || extension.equals("download"))
					file.delete();

			}
		}
	}

	//  Statistics

	static SizeAndCount sizeOfSoupDirectory()
	{
		return sizeOfDirectory(MusicFiles.soupDirectory());
	}

	static SizeAndCount sizeOfCacheDirectory()
	{
		return sizeOfDirectory(MusicFiles.soupCacheDirectory());
	}

	/**
	 * Counts and sums only .mp3 files, leaving .data and .download companions out of both totals;
	 * a null directory gives 0 bytes and 0 files.
	 */
	private static SizeAndCount sizeOfDirectory(File soupDirectory)
	{
		long bytes = 0;
		int count = 0;

		if (soupDirectory == null)
			return new SizeAndCount(0, 0);

		for (File file : soupDirectory.listFiles())
		{
			if (file.isFile())
			{
				String[] parts = file.getName().split("\\.");

				if (parts.length < 2)
					continue;

				String extension = parts[parts.length - 1];

				if (extension.equals("mp3"))
				{
					bytes += file.length();
					count++;
				}
			}
		}

		return new SizeAndCount(bytes, count);
	}

	static class SizeAndCount
	{
		final long size;
		final int count;

		SizeAndCount(long size, int count)
		{
			this.size = size;
			this.count = count;
		}

		public String toString()
		{
			// Integer division drops the remainder, so anything under one MusicFiles.MEGABYTES
			// shows as 0MB; for example, three small files print as "0MB (3)".
			return (size / MusicFiles.MEGABYTES) + "MB" + " (" + count + ")";
		}
	}

	//  For reporting on or manipulating lists of chunks, or measuring their sizes

	static class ChunkNamesAndSizes
	{
		/**
		 * Ordered and de-duplicated by ChunkNameAndSize.compareTo, which compares names only, so
		 * two entries with the same name but different sizes count as one, and the first one added
		 * stays.
		 */
		SortedSet<ChunkNameAndSize> set;

		void add(ChunkNameAndSize entry)
		{
			set.add(entry);
		}

		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			String separator = "";

			for (Soup.ChunkNameAndSize entry : set)
			{
				builder.append(separator);
				builder.append(entry);
				separator = " ";
			}

			return builder.toString();
		}

		int size()
		{
			return set.size();
		}

		ChunkNamesAndSizes()
		{
			set = new TreeSet<>();
		}

		ChunkNamesAndSizes(ChunkNamesAndSizes other)
		{
			set = new TreeSet<>(other.set);
		}

		/**
		 * The plain verbs (select, exclude, include) change this set and return it for chaining;
		 * the -ing forms run the same operation on a copy and leave this set untouched. Matching
		 * is by name alone.
		 */
		ChunkNamesAndSizes select(ChunkNamesAndSizes filter)
		{
			set.retainAll(filter.set);    //  "Retain all elements in "set" that are in "filter.set"
			return this;
		}

		ChunkNamesAndSizes selecting(ChunkNamesAndSizes filter)
		{
			return new ChunkNamesAndSizes(this).select(filter);
		}

		ChunkNamesAndSizes exclude(ChunkNamesAndSizes filter)
		{
			set.removeAll(filter.set);    //  "Remove all elements of "set" that are in "filter.set"
			return this;
		}

		ChunkNamesAndSizes excluding(ChunkNamesAndSizes filter)
		{
			return new ChunkNamesAndSizes(this).exclude(filter);
		}

		ChunkNamesAndSizes include(ChunkNamesAndSizes filter)
		{
			// addAll keeps an existing entry when the filter holds the same name, so sizes already
			// here win over sizes in the filter.
			set.addAll(filter.set);    //  "Add all elements of "filter.set" to "set"
			return this;
		}

		ChunkNamesAndSizes including(ChunkNamesAndSizes filter)
		{
			return new ChunkNamesAndSizes(this).include(filter);
		}

		//  Collecting mp3 files from a directory.

		static ChunkNamesAndSizes inDirectory(File directory)
		{
			ChunkNamesAndSizes entries = new Soup.ChunkNamesAndSizes();

			if (directory == null)
				return entries;

			for (File file : directory.listFiles())
			{
				if (file.isFile())
				{
					String[] parts = file.getName().split("\\.");

					if (parts.length < 2)
						continue;

					String extension = parts[parts.length - 1];

					if (extension.equals("mp3"))
					{
						// The chunk name is the segment just before the extension, so "abc.mp3"
						// gives "abc"; names UnivAudio rejects and zero-length files are skipped.
						String name = parts[parts.length - 2];

						if (!UnivAudio.IsValidChunkName(name))
							continue;

						long size = file.length();

						if (size != 0)
							entries.add(new Soup.ChunkNameAndSize(name, size));

					}
				}
			}

			return entries;
		}

		//  String-array version, from "name=size" strings

		static ChunkNamesAndSizes fromStrings(String[] strings)
		{
			ChunkNamesAndSizes entries = new Soup.ChunkNamesAndSizes();

			if (strings != null)
				for (String string : strings)
				{
					// Strings that fromString rejects are dropped, and a null array gives an empty
					// set.
					ChunkNameAndSize entry = ChunkNameAndSize.fromString(string);
					if (entry != null)
						entries.add(entry);
				}

			return entries;
		}

		static ChunkNamesAndSizes inSoupDirectory()
		{
			return inDirectory(MusicFiles.soupDirectory());
		}

		static ChunkNamesAndSizes inCacheDirectory()
		{
			return inDirectory(MusicFiles.soupCacheDirectory());
		}

		//  Moving chunks between the soup and the soup-cache

		void moveFromSoupToCache()
		{
			File soupDirectory = MusicFiles.soupDirectory();
			File cacheDirectory = MusicFiles.soupCacheDirectory();

			if (soupDirectory == null || cacheDirectory == null)
				return;

			for (ChunkNameAndSize chunk : set)
			{
				File soup = new File(soupDirectory, chunk.name + ".mp3");
				File cache = new File(cacheDirectory, chunk.name + ".mp3");
				File download = new File(soup.getPath() + ".download");
				File data = new File(soup.getPath() + ".data");
				// Any existing cache copy is removed first so the rename has a free target. The
				// moved file's time is then set to now, and the soup's .download and .data
				// companions are deleted because only the mp3 is moved.
				cache.delete();
				soup.renameTo(cache);
				cache.setLastModified(System.currentTimeMillis());
				download.delete();
				data.delete();
			}
		}

		void moveFromCacheToSoup()
		{
			File soupDirectory = MusicFiles.soupDirectory();
			File cacheDirectory = MusicFiles.soupCacheDirectory();

			if (soupDirectory == null || cacheDirectory == null)
				return;

			for (ChunkNameAndSize chunk : set)
			{
				File soup = new File(soupDirectory, chunk.name + ".mp3");
				File cache = new File(cacheDirectory, chunk.name + ".mp3");
				File download = new File(soup.getPath() + ".download");
				File data = new File(soup.getPath() + ".data");
				// Mirrors moveFromSoupToCache, except that the file keeps the modification time it
				// had in the cache.
				soup.delete();
				cache.renameTo(soup);
				download.delete();
				data.delete();
			}
		}

		//  Removing from the soup or the soup-cache

		void removeFromSoup()
		{
			removeFrom(MusicFiles.soupDirectory());
		}

		void removeFromCache()
		{
			removeFrom(MusicFiles.soupCacheDirectory());
		}

		void removeFrom(File directory)
		{
			if (directory == null)
				return;

			for (ChunkNameAndSize chunk : set)
			{
				// Companion names are built from the full mp3 path, so for chunk "abc" this
				// deletes abc.mp3, abc.mp3.download and abc.mp3.data.
				File file = new File(directory, chunk.name + ".mp3");
				File download = new File(file.getPath() + ".download");
				File data = new File(file.getPath() + ".data");
				file.delete();
				download.delete();
				data.delete();
			}
		}
	}

	static class ChunkNameAndSize implements Comparable<ChunkNameAndSize>
	{
		final String name;
		final long size;

		ChunkNameAndSize(String name, long size)
		{
			this.name = name;
			this.size = size;
		}

		@Override
		public String toString()
		{
			// Prints the name only, which is what ChunkNamesAndSizes.toString joins with spaces;
			// toFullString adds the size.
			return name;
		}

		public String toFullString()
		{
			return name + "=" + size;
		}

		static ChunkNameAndSize fromString(String string)
		{
			// Expects exactly one '=': "abc=1234" gives name abc and size 1234, while "abc" and
			// "a=b=c" both give null. A non-numeric size makes Long.parseLong throw
			// NumberFormatException.
			String[] parts = string.split("=");
			if (parts.length != 2)
				return null;
			long size = Long.parseLong(parts[1], 10);
			return new ChunkNameAndSize(parts[0], size);
		}

		// Comparable

		@Override
		public int compareTo(ChunkNameAndSize other)
		{
			return this.name.compareTo(other.name);
		}

		// Equality is by name only.

		@Override
		public boolean equals(Object object)
		{
			// Matches compareTo, which also looks only at names, so equals agrees with the set
			// operations.
			return object instanceof ChunkNameAndSize && this.name.equals(((ChunkNameAndSize) object).name);
		}
	}
}
