/*
 * Extracts GPS data from a movie file, choosing the path by file extension. For .mp4 it returns
 * the payload of the moov atom's last child, if that child has the 'gps ' type, as a zero-padded
 * copy. For .mov it takes the first audio track and reads a table of offsets from a fixed child of
 * its sample table. It shifts each offset by an amount computed from the sample description, then
 * seeks to each position and decodes one RMCInfo. Caught I/O, format, assertion and cast errors
 * make it return null.
 */
package com.norvatra.parser.tools;

import com.norvatra.parser.ContainerAtom;
import com.norvatra.parser.File;
import com.norvatra.parser.InvalidFormatException;
import com.norvatra.parser.Movie;
import com.norvatra.parser.StsdAtom;
import com.norvatra.parser.Track;
import com.norvatra.parser.TrakAtom;
import com.norvatra.parser.UnknownAtom;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class GpsSolver {

	private static final GpsSolver INSTANCE = new GpsSolver();

	private GpsSolver() {
	}

	public static GpsSolver getInstance() {
		return INSTANCE;
	}

	/**
	 * 获取gps数据 mp4返回nmea数据 mov返回RMC数据
	 */
	public Object getGpsData(String path) {
		// This handle serves only the .mov seeks, since the movie itself is parsed through File;
		// try-with-resources closes it on every return.
		try (RandomAccessFile input = new RandomAccessFile(path, "r")) {
			Movie movie = new File(path).getMovie();
			if (movie == null)
				return null;
			ContainerAtom root = (ContainerAtom) movie.getMoovAtom();
			if (path.endsWith(".mp4") || path.endsWith(".MP4")) {
				// If the last child is not an UnknownAtom, the ClassCastException is caught below
				// and null is returned.
				UnknownAtom gpsAtom = (UnknownAtom) root.getChild(root.getChildrenCount() - 1);
				// The four characters 'g','p','s',' ' are packed big-endian into one int for the
				// comparison.
				if (gpsAtom.getType() != (('g' << 24) | ('p' << 16) | ('s' << 8) | ' ')) {
					return null;
				} else {
					byte[] nmea = gpsAtom.getPayload();
					// The copy gets 4 leading and 3 trailing zero bytes, so a 100-byte payload
					// becomes 107 bytes with the data at indexes 4 to 103.
					byte[] paddedNmea = new byte[nmea.length + 7];
					System.arraycopy(nmea, 0, paddedNmea, 4, nmea.length);
					return paddedNmea;
				}
			} else if (path.endsWith(".mov") || path.endsWith(".MOV")) {
				TrakAtom trak = null;
				Track[] tracks = movie.getTracks();
				for (int i = 0; i < tracks.length; i++) {
					if (tracks[i].getType().toString().equals("Audio")) {
						trak = tracks[i].getTrakAtom();
						break;
					}
				}// 寻找trak下的freeatom并读取出数据
				if (trak == null)
					return null;
				// Child positions are fixed: mdia is the second child of the trak, minf the third
				// of mdia, stbl the fourth of minf, stsd the first of stbl, and the offset table
				// sits in stbl's fifth child.
				ContainerAtom mdia = (ContainerAtom) trak.getChild(1);
				ContainerAtom minf = (ContainerAtom) mdia.getChild(2);
				ContainerAtom stbl = (ContainerAtom) minf.getChild(3);
				StsdAtom stsd = (StsdAtom) stbl.getChild(0);
				byte[] stsdData = stsd.getPayload();
				System.out.println("stsd type:" + stbl.getType());
				for (int i = 0; i < stsdData.length; i++) {
					System.out.println("stsd:" + Integer.toHexString(0xFF & stsdData[i]));
				}
				UnknownAtom freeAtom = (UnknownAtom) stbl.getChild(4);

				byte[] rmcByte = freeAtom.getPayload();
				// The first 8 payload bytes are skipped; the rest is read as 4-byte big-endian
				// offsets.
				byte[] rmc = new byte[rmcByte.length - 8];
				System.arraycopy(rmcByte, 8, rmc, 0, rmc.length);
				System.out.println(rmc.length);
				for (int i = 0; i < rmc.length; i++) {
					System.out.println(Integer.toHexString(0xFF & rmc[i]));
				}
				StringBuilder addressHex = new StringBuilder();
				for (int i = 0; i < rmc.length; i++) {
					String hex = Integer.toHexString(0xFF & rmc[i]);
					if (hex.length() < 2)
						hex = "0" + hex;
					addressHex.append(hex);
				}
				int num = 0;
				// Only a table whose byte count is a multiple of 4 is split; otherwise num stays 0
				// and an empty list is returned. E.g. 12 bytes give 24 hex digits and 3 offsets.
				if (addressHex.length() % 8 == 0)
					num = addressHex.length() / 8;
				ArrayList<String> list = new ArrayList<String>();
				if (num != 0) {
					for (int i = 0; i < num; i++) {
						list.add(addressHex.substring(8 * i, 8 + 8 * i));
					}
				}

				byte[] stsdBytes = stsd.getPayload();
				StringBuilder stsdHexStr = new StringBuilder();
				for (int i = 0; i < stsdBytes.length; i++) {
					if (Integer.toHexString(0xff & stsdBytes[i]).length() < 2) {
						stsdHexStr.append("0" + Integer.toHexString(0xff & stsdBytes[i]));
					} else {
						stsdHexStr.append(Integer.toHexString(0xff & stsdBytes[i]));
					}
				}

				// These hex-digit ranges are payload bytes 28-29, 30-31 and 36-37, each parsed as
				// a big-endian 16-bit value.
				String channelCount = stsdHexStr.substring(56, 60);
				String sampleSize = stsdHexStr.substring(60, 64);
				String sampleRate = stsdHexStr.substring(72, 76);
				int c = Integer.parseInt(channelCount, 16);
				int b = Integer.parseInt(sampleSize, 16);
				int r = Integer.parseInt(sampleRate, 16);
				// Integer arithmetic runs left to right: c=1, r=8000 and b=16 give 128000/8=16000,
				// then /1000=16, then *1024=16384.
				int freeOffSet = c * r * b / 8 / 1000 * 1024;

				System.out.println("c:" + c + ",b:" + b + ",r:" + r + ",size:" + freeOffSet);

				ArrayList<RMCInfo> rmcInfoArray = new ArrayList<>();
				for (int j = 0; j < list.size(); j++) {
					RMCInfo rmcInfo = new RMCInfo();
					int addressInt = Integer.parseInt(list.get(j), 16);
					addressInt += freeOffSet;
					System.out.println("freeGps 地址:" + addressInt);
					// Each record starts 48 bytes past the shifted offset.
					input.seek(addressInt + 4 + 8 + 4 + 32);
					long location = input.getFilePointer();
					System.out.println("gps 位置:" + location);
					// The reads share the file cursor, so this order (hour, second, minute, year,
					// month, day, status, N/S, E/W) is the record layout.
					rmcInfo.setHour(getInt(input));
					rmcInfo.setSecond(getInt(input));
					rmcInfo.setMinute(getInt(input));
					rmcInfo.setYear(getInt(input));
					rmcInfo.setMonth(getInt(input));
					rmcInfo.setDay(getInt(input));
					rmcInfo.setStatus(getLocationFlag(input));
					byte[] indicator = new byte[1];
					input.read(indicator);
					String nsInd = new String(indicator);
					System.out.println(nsInd);
					// An unexpected indicator discards every record already decoded and returns
					// null.
					if (!(nsInd.equals("N") || nsInd.equals("S") || nsInd.equals("0")))
						return null;
					else
						rmcInfo.setNSInd(nsInd);
					indicator = new byte[1];
					input.read(indicator);
					String ewInd = new String(indicator);
					if (!(ewInd.equals("E") || ewInd.equals("W") || ewInd.equals("0")))
						return null;
					else
						rmcInfo.setEWInd(ewInd);
					System.out.println(ewInd);
					location = input.getFilePointer();
					// One byte between the E/W indicator and the latitude is skipped.
					input.seek(location + 1);
					rmcInfo.setLat(getHexString(input));
					rmcInfo.setLog(getHexString(input));
					rmcInfo.setSpeed(getFloatValue(input));
					rmcInfo.setAngle(getFloatValue(input));
					rmcInfoArray.add(rmcInfo);
				}

				return rmcInfoArray;

			} else {
				return null;
			}
		} catch (IOException | InvalidFormatException | AssertionError | ClassCastException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the next byte decoded with the platform default charset, or null on IOException.
	 */
	private String getLocationFlag(RandomAccessFile input) {
		byte[] flag = new byte[1];
		try {
			input.read(flag);
			return new String(flag);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Concatenates the hex digits of the 4 bytes from last to first and parses them, e.g. 1E 00 00
	 * 00 gives "0001e" = 30; an IOException yields -1.
	 */
	private Integer getInt(RandomAccessFile input) {
		int value = 0;
		byte[] bytes = new byte[4];
		try {
			input.read(bytes);
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = bytes.length - 1; i >= 0; i--) {
				stringBuilder.append(Integer.toHexString(0xff & bytes[i]));
			}
			System.out.println(stringBuilder.toString());
			value = Integer.parseInt(stringBuilder.toString(), 16);
		} catch (IOException e) {
			e.printStackTrace();
			value = -1;
		}
		return value;
	}

	private float getFloatValue(RandomAccessFile input) {
		float value = 0;
		try {
			byte[] bytes = new byte[4];
			input.read(bytes);
			StringBuilder hex = new StringBuilder();
			// Bytes are taken little-endian with two digits each, e.g. 00 00 80 3F gives
			// "3f800000", the bit pattern of 1.0f; an IOException leaves 0.
			for (int i = bytes.length - 1; i >= 0; i--) {
				String byteHex = (Integer.toHexString(0xff & bytes[i]).length() < 2)
						? ("0" + Integer.toHexString(0xff & bytes[i])) : Integer.toHexString(0xff & bytes[i]);
				hex.append(byteHex);
			}
			System.out.println(hex.toString());
			value = Float.intBitsToFloat(Integer.parseInt(hex.toString(), 16));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	private String getHexString(RandomAccessFile input) {
		byte[] temp = new byte[4];
		try {
			input.read(temp);
			StringBuilder sb = new StringBuilder();
			// File order is kept with two digits per byte, so a successful read gives 8 hex
			// characters; an IOException gives null.
			for (int k = 0; k < temp.length; k++) {
				String byteHex = (Integer.toHexString(0xff & temp[k]).length() < 2)
						? ("0" + Integer.toHexString(0xff & temp[k])) : Integer.toHexString(0xff & temp[k]);
				sb.append(byteHex);
			}
			System.out.println(sb.toString());
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
