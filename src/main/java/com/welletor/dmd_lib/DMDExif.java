/*
 * Copies EXIF metadata from one image byte array onto another. copyExif writes both arrays to
 * fixed files in the app's external files directory and opens each with
 * android.media.ExifInterface. It copies every tag in DMDExifTags that is absent from
 * DMDExifExcludeTags and has a value in the source. It then reads the rewritten destination file
 * back into a new array, or returns null if any step throws.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * All members are static, so it is used without creating instances.
 */
public class DMDExif {

    // Copies EXIF attributes from imgSrc onto imgDst (except size/layout tags) via temporary files; returns null on failure.
    static public byte[] copyExif(Context context, byte[] imgSrc, byte[] imgDst){

        // Stays null unless every step below completes; it is the only value returned.
        byte[] imgDstNew = null;

        try {
            // Both file names are fixed, so each call overwrites the files left by the previous
            // one, and neither file is deleted afterwards.
            File fileSrc = new File(context.getExternalFilesDir(null) + "/srcimg.jpg");
            // Try-with-resources closes and flushes the stream before ExifInterface opens the
            // file, and still closes it if write throws.
            try (FileOutputStream fos = new FileOutputStream(fileSrc)) {
                fos.write(imgSrc);
            }

            File fileDst = new File(context.getExternalFilesDir(null) + "/dstimg.jpg");
            try (FileOutputStream fos = new FileOutputStream(fileDst)) {
                fos.write(imgDst);
            }

            // ExifInterface parses each file's metadata when it is constructed; an unreadable file
            // makes it throw, which ends in the catch below.
            ExifInterface eis = new ExifInterface(fileSrc.getAbsolutePath());
            ExifInterface eid = new ExifInterface(fileDst.getAbsolutePath());

            // Example: "Artist" is not excluded and, if the source has it, is set on the
            // destination; "ImageWidth" matches an exclude entry and is skipped.
            for (int k = 0; k < DMDExifTags.length; k++){
                boolean isInExclude = false;
                // Linear scan with String.equals, so names must match exactly, including case; a
                // repeated exclude entry changes nothing.
                for (int i = 0; i < DMDExifExcludeTags.length; i++){
                    if (DMDExifTags[k].equals(DMDExifExcludeTags[i]) ){
                        isInExclude = true;
                        break;
                    }
                }
                if (isInExclude == false) {
                    // A tag the source lacks returns null and is not set, so the destination keeps
                    // whatever value it already had.
                    String value = eis.getAttribute(DMDExifTags[k]);
                    if ( value != null) {
                        eid.setAttribute(DMDExifTags[k],value);
                    }
                }
            }

            // Writes the changed attributes back into fileDst in place; without it the
            // setAttribute calls only alter the in-memory copy, and the bytes read below would not
            // carry them.
            eid.saveAttributes();


            try (FileInputStream fis = new FileInputStream(fileDst)) {
                imgDstNew = new byte[fis.available()];
                fis.read(imgDstNew);
            }

        } catch ( Exception e ) {
            // Any exception from file IO or EXIF handling is printed and becomes a null result, so
            // callers must test for null instead of catching.
            e.printStackTrace();
            imgDstNew = null;
        }



        return imgDstNew;
    }

    /**
     * Tags never copied, so the destination keeps its own dimension, sample-layout, strip,
     * resolution and thumbnail-size values.
     */
    static public String[] DMDExifExcludeTags = {
            "ImageLength",
            "ImageWidth",
            "BitsPerSample",
            "SamplesPerPixel",
            "StripByteCounts",
            "StripOffsets",
            "XResolution",
            "YResolution",
            "YResolution",
            "PixelXDimension",
            "PixelYDimension",
            "ThumbnailImageLength",
            "ThumbnailImageWidth"
    };

    /**
     * Candidate tag names, tried in order; a name listed twice is just copied twice with the same
     * value.
     */
    static public String[] DMDExifTags = {
            "Artist",
            "BitsPerSample",
            "Compression",
            "Copyright",
            "DateTime",
            "ImageDescription",
            "ImageLength",
            "ImageWidth",
            "JPEGInterchangeFormat",
            "JPEGInterchangeFormatLength",
            "Make",
            "Model",
            "Orientation",
            "PhotometricInterpretation",
            "PlanarConfiguration",
            "PrimaryChromaticities",
            "ReferenceBlackWhite",
            "ResolutionUnit",
            "RowsPerStrip",
            "SamplesPerPixel",
            "Software",
            "StripByteCounts",
            "StripOffsets",
            "TransferFunction",
            "WhitePoint",
            "XResolution",
            "YCbCrCoefficients",
            "YCbCrPositioning",
            "YCbCrSubSampling",
            "YResolution",
            "ApertureValue",
            "BrightnessValue",
            "CFAPattern",
            "ColorSpace",
            "ComponentsConfiguration",
            "CompressedBitsPerPixel",
            "Contrast",
            "CustomRendered",
            "DateTimeDigitized",
            "DateTimeOriginal",
            "DeviceSettingDescription",
            "DigitalZoomRatio",
            "ExifVersion",
            "ExposureBiasValue",
            "ExposureIndex",
            "ExposureMode",
            "ExposureProgram",
            "ExposureTime",
            "FNumber",
            "FNumber",
            "FileSource",
            "Flash",
            "FlashEnergy",
            "FlashpixVersion",
            "FocalLength",
            "FocalLengthIn35mmFilm",
            "FocalPlaneResolutionUnit",
            "FocalPlaneXResolution",
            "FocalPlaneYResolution",
            "GainControl",
            "ISOSpeedRatings",
            "ISOSpeedRatings",
            "ImageUniqueID",
            "LightSource",
            "MakerNote",
            "MaxApertureValue",
            "MeteringMode",
            "NewSubfileType",
            "OECF",
            "PixelXDimension",
            "PixelYDimension",
            "RelatedSoundFile",
            "Saturation",
            "SceneCaptureType",
            "SceneType",
            "SensingMethod",
            "Sharpness",
            "ShutterSpeedValue",
            "SpatialFrequencyResponse",
            "SpectralSensitivity",
            "SubfileType",
            "SubSecTime",
            "SubSecTimeDigitized",
            "SubSecTimeDigitized",
            "SubSecTimeOriginal",
            "SubSecTimeOriginal",
            "SubjectArea",
            "SubjectDistance",
            "SubjectDistanceRange",
            "SubjectLocation",
            "UserComment",
            "WhiteBalance",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSAreaInformation",
            "GPSDOP",
            "GPSDateStamp",
            "GPSDestBearing",
            "GPSDestBearingRef",
            "GPSDestDistance",
            "GPSDestDistanceRef",
            "GPSDestLatitude",
            "GPSDestLatitudeRef",
            "GPSDestLongitude",
            "GPSDestLongitudeRef",
            "GPSDifferential",
            "GPSImgDirection",
            "GPSImgDirectionRef",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSMapDatum",
            "GPSMeasureMode",
            "GPSProcessingMethod",
            "GPSSatellites",
            "GPSSpeed",
            "GPSSpeedRef",
            "GPSStatus",
            "GPSTimeStamp",
            "GPSTrack",
            "GPSTrackRef",
            "GPSVersionID",
            "InteroperabilityIndex",
            "ThumbnailImageLength",
            "ThumbnailImageWidth",
            "DNGVersion",
            "DefaultCropSize",
            "ThumbnailImage",
            "PreviewImageStart",
            "PreviewImageLength",
            "AspectFrame",
            "SensorBottomBorder",
            "SensorLeftBorder",
            "SensorRightBorder",
            "SensorTopBorder",
            "ISO",
            "JpgFromRaw"

    };
}
