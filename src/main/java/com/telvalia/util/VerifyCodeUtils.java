/*
 * Makes a random code from easily told-apart letters and digits and draws it as a PNG image with
 * noise lines.
 */
package com.telvalia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

/**
 * 图片验证码
 */
public class VerifyCodeUtils {

	// 去掉了易混淆的字符 0、1、I、L、O
	private static final String CODES = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateVerifyCode(int size) {
		StringBuilder code = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			code.append(CODES.charAt(RANDOM.nextInt(CODES.length())));
		}
		return code.toString();
	}

	/**
	 * 把验证码画成 w×h 的PNG图片写入os
	 */
	public static void outputImage(int w, int h, OutputStream os, String code) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		// Ten noise lines use colors up to 199 per channel, lighter than the characters drawn
		// after them, which use colors up to 149; w and h must be positive for nextInt.
		for (int i = 0; i < 10; i++) {
			g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
			g.drawLine(RANDOM.nextInt(w), RANDOM.nextInt(h), RANDOM.nextInt(w), RANDOM.nextInt(h));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h * 2 / 3));
		// Each character gets an equal slot. For w 120 and a 4-character code, step is 24 and the
		// x positions are 12, 36, 60 and 84; with h 40, the font size is 26 and the baseline is
		// 30.
		int step = w / (code.length() + 1);
		for (int i = 0; i < code.length(); i++) {
			g.setColor(new Color(RANDOM.nextInt(150), RANDOM.nextInt(150), RANDOM.nextInt(150)));
			g.drawString(String.valueOf(code.charAt(i)), step / 2 + i * step, h * 3 / 4);
		}
		g.dispose();
		// ImageIO.write leaves os open for the caller to close.
		ImageIO.write(image, "png", os);
	}
}
